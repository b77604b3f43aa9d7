/*
 * Content-type function that returns null for every movie item it receives.
 */
package br.com.aldetra.tv.ui.screens

internal object MovieItemNullType : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}

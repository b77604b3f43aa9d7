/*
 * Key function that returns null for every item, supplying no explicit key.
 */
package br.com.aldetra.tv.ui.screens

object DefaultItemKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}

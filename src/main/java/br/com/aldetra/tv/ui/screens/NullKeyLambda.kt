/*
 * Singleton that ignores its argument and always returns null.
 */
package br.com.aldetra.tv.ui.screens

object NullKeyLambda : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}

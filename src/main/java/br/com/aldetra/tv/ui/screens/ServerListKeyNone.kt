/*
 * Key function that ignores its argument and returns null for every item.
 */
package br.com.aldetra.tv.ui.screens

object ServerListKeyNone : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}

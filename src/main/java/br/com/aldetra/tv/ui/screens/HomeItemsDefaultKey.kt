/*
 * Key function that returns null for every item, so no key is given.
 */
package br.com.aldetra.tv.ui.screens

object HomeItemsDefaultKey : (Any?) -> Any? {
    override fun invoke(item: Any?) = null
}

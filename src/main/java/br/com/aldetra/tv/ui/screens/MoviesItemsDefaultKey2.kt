/*
 * Key lambda that ignores its argument and returns null for every item.
 */
package br.com.aldetra.tv.ui.screens

private object MoviesItemsDefaultKey2 : (Any?) -> Nothing? { override fun invoke(item: Any?): Nothing? = null }

/*
 * Maps a list index to a lazy-list key by applying key to that item.
 */
package br.com.aldetra.tv.ui.screens

class CustomCategoryKeyAt(
    private val key: (Any?) -> Any?,
    private val items: List<*>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}

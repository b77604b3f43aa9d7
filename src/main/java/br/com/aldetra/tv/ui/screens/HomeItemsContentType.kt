/*
 * Maps a list index to the content type of that item.
 */
package br.com.aldetra.tv.ui.screens

class HomeItemsContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int) = contentType(items[index])
}

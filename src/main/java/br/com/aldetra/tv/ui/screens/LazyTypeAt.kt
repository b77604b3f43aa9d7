/*
 * Maps an index to the content type of the item at that position.
 */
package br.com.aldetra.tv.ui.screens

class LazyTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}

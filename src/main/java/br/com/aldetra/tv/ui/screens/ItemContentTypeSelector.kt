/*
 * Maps an index to its item's content type; bad indexes throw IndexOutOfBoundsException.
 */
package br.com.aldetra.tv.ui.screens

class ItemContentTypeSelector(
    private val contentType: (Any?) -> Any?,
    private val items: List<*>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = items[index].let(contentType)
}

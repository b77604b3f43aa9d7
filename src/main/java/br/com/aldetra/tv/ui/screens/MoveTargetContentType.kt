/*
 * Supplies the content type for a list position by applying contentType to the item there.
 */
package br.com.aldetra.tv.ui.screens

class MoveTargetContentType(
    private val contentType: (item: Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {

    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }

}

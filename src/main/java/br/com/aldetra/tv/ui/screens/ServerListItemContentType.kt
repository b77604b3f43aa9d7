/*
 * Adapts a per-item content-type function to the list's index-based form by reading items[index].
 */
package br.com.aldetra.tv.ui.screens

class ServerListItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}

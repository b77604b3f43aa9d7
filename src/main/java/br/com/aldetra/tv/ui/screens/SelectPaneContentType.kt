/*
 * Maps a lazy-list index to a content type by applying contentType to the item at that index;
 * out-of-range indexes throw.
 */
package br.com.aldetra.tv.ui.screens

@Suppress("KotlinFunctionalInterfaceSam")
class SelectPaneContentType(
    private val contentType: (Any) -> Any?,
    private val items: List<Any>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}

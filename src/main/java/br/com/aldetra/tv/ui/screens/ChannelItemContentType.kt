package br.com.aldetra.tv.ui.screens

/**
 * Adapts a per-item content-type function to index lookup; i must be a valid index of items.
 */
internal class ChannelItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(i: Int): Any? {
        return contentType(
            items[i]
        )
    }
}

/*
 * Maps an index to key(items[i]); i must be a valid index of items.
 */
package br.com.aldetra.tv.ui.screens

private class ChannelItemKey(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(i: Int): Any? {
        return key(
            items[i]
        )
    }
}

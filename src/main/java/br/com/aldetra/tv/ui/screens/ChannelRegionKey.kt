/*
 * Maps a lazy-list index to the key of the region at that index.
 */
package br.com.aldetra.tv.ui.screens

class ChannelRegionKey(
    private val key: (String) -> Any,
    private val items: List<String>,
) : (Int) -> Any {
    override fun invoke(i: Int): Any = key(items[i])
}

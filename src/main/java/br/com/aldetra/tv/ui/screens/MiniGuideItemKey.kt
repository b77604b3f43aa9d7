package br.com.aldetra.tv.ui.screens

import br.com.aldetra.tv.database.CanonicalChannelEntity

/** Maps a list index to the key of the mini guide channel at that index. */
internal class MiniGuideItemKey(
    private val key: (Int, CanonicalChannelEntity) -> Any,
    private val items: List<CanonicalChannelEntity>,
) : (Int) -> Any {
    /**
     * The key function receives both the index and the channel at it.
     */
    override fun invoke(index: Int): Any = key(index, items[index])
}

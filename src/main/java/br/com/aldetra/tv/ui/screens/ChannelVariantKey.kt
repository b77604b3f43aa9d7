/*
 * Maps a lazy-list index to the key of the channel variant at that index.
 */
package br.com.aldetra.tv.ui.screens

import br.com.aldetra.tv.database.ChannelVariantEntity

class ChannelVariantKey(
    private val key: (ChannelVariantEntity) -> Any,
    private val items: List<ChannelVariantEntity>,
) : (Int) -> Any {
    override fun invoke(i: Int): Any = key(items[i])
}

/*
 * Maps a lazy-list index to the content type of the channel variant at that index.
 */
package br.com.aldetra.tv.ui.screens

import br.com.aldetra.tv.database.ChannelVariantEntity

class ChannelVariantContentType(
    private val contentType: (ChannelVariantEntity) -> Any?,
    private val items: List<ChannelVariantEntity>,
) : (Int) -> Any? {
    override fun invoke(i: Int): Any? = contentType(items[i])
}

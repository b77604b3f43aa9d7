package br.com.aldetra.tv.ui.screens

import br.com.aldetra.tv.database.CanonicalChannelEntity

/** Default content-type provider for the mini guide: no item has a content type. */
internal class MiniGuideItemContentType(
    private val items: List<CanonicalChannelEntity>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // Indexing still throws on an out-of-range index; the looked-up channel is ignored.
        items[index]
        return null
    }
}

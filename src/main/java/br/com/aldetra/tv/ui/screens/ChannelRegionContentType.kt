/*
 * Maps a lazy-list index to the content type of the region at that index.
 */
package br.com.aldetra.tv.ui.screens

class ChannelRegionContentType(
    private val contentType: (String) -> Any?,
    private val items: List<String>,
) : (Int) -> Any? {
    override fun invoke(i: Int): Any? = contentType(items[i])
}

/*
 * Applies contentType to the element at the given index of items.
 */
package br.com.aldetra.tv.ui.screens

internal class SeriesDetailEpisodeContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<*>,
) : (Int) -> Any? {
    override fun invoke(index: Int) = contentType(items[index])
}

/*
 * Applies key to the element at the given index of items.
 */
package br.com.aldetra.tv.ui.screens

internal class SeriesDetailEpisodeKey(
    private val key: (Any?) -> Any?,
    private val items: List<*>,
) : (Int) -> Any? {
    override fun invoke(index: Int) = key(items[index])
}

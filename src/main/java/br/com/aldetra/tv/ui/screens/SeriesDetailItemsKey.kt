/*
 * Turns a per-item key lambda into an index-based key lookup that reads items at position i.
 */
package br.com.aldetra.tv.ui.screens

private class SeriesDetailItemsKey(
    private val key: (Any?) -> Any?,
    private val items: List<*>,
) : (Int) -> Any? {
    override fun invoke(i: Int): Any? = key(items.get(i))
}

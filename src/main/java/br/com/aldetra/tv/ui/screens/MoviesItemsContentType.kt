/*
 * Adapts a per-item content-type lambda into an index lookup that reads items at position i and
 * passes that element on.
 */
package br.com.aldetra.tv.ui.screens

private class MoviesItemsContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<*>,
) : (Int) -> Any? {
    override fun invoke(i: Int): Any? = contentType(items.get(i))
}

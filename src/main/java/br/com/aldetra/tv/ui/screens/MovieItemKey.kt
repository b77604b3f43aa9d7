/*
 * Maps an index to key(items[i]) for the movie entries; i must index items.
 */
package br.com.aldetra.tv.ui.screens

private class MovieItemKey(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(i: Int): Any? {
        return key(
            items[i]
        )
    }
}

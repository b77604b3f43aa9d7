/*
 * Maps an index to key(items[index]); an index outside the list throws.
 */
package br.com.aldetra.tv.ui.screens

class LazyKeyAt(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}

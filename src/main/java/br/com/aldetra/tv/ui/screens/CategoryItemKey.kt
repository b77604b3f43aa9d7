/*
 * Turns a per-item key function into an index lookup over items.
 */
package br.com.aldetra.tv.ui.screens

internal class CategoryItemKey<T>(
    private val key: (T) -> Any,
    private val items: List<T>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}

/*
 * Generic adapter that applies the key function to the item at an index.
 */
package br.com.aldetra.tv.ui.screens

internal class CategoriesKeyProvider<T>(
    private val key: (T) -> Any,
    private val items: List<T>
) {
    operator fun invoke(targetIndex: Int): Any {
        return key(items[targetIndex])
    }
}

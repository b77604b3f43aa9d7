/*
 * Generic adapter that applies the content-type function to the list item at an index.
 */
package br.com.aldetra.tv.ui.screens

internal class CategoriesContentTypeProvider<T>(
    private val contentType: (T) -> Any?,
    private val items: List<T>
) {
    operator fun invoke(targetIndex: Int): Any? {
        return contentType(items[targetIndex])
    }
}

/*
 * Turns a per-item content-type function into an index lookup over the given custom categories. An
 * index outside the list throws.
 */
package br.com.aldetra.tv.ui.screens

import br.com.aldetra.tv.database.CustomCategoryEntity

internal class AdultContentCustomCategoryContentType(
    private val contentType: (CustomCategoryEntity) -> Any?,
    private val items: List<CustomCategoryEntity>
) {
    operator fun invoke(targetIndex: Int): Any? {
        return contentType(items[targetIndex])
    }
}

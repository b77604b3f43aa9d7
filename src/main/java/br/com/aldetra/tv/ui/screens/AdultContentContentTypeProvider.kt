/*
 * Turns a per-category content-type function into an index lookup over a fixed list of raw live
 * categories.
 */
package br.com.aldetra.tv.ui.screens

import br.com.aldetra.tv.database.RawLiveCategoryEntity

internal class AdultContentContentTypeProvider(
    private val contentType: (RawLiveCategoryEntity) -> Any?,
    private val items: List<RawLiveCategoryEntity>
) {
    operator fun invoke(targetIndex: Int): Any? {
        return contentType(items[targetIndex])
    }
}

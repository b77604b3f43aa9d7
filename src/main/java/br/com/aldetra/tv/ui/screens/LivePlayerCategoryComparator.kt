/*
 * Sorts live categories by display name, using a customization's custom name in place of the
 * server name.
 */
package br.com.aldetra.tv.ui.screens

import androidx.compose.runtime.State

import br.com.aldetra.tv.database.CategoryCustomizationEntity
import br.com.aldetra.tv.database.RawLiveCategoryEntity

internal class LivePlayerCategoryComparator(
    private val catCustom: State<List<CategoryCustomizationEntity>>
) : Comparator<RawLiveCategoryEntity> {
    override fun compare(a: RawLiveCategoryEntity, b: RawLiveCategoryEntity): Int {
        // The first customization with a matching categoryId wins, and a missing entry or a null
        // customName falls back to the raw name.
        val na = catCustom.value.firstOrNull { it.categoryId == a.categoryId }?.customName ?: a.name
        val nb = catCustom.value.firstOrNull { it.categoryId == b.categoryId }?.customName ?: b.name
        return compareValues(na, nb)
    }
}

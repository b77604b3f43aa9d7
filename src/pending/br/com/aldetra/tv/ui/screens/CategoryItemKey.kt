package br.com.aldetra.tv.ui.screens

import br.com.aldetra.tv.database.SeriesCategoryEntity

/**
 * Turns a per-category key into an index lookup; index must lie within items.
 */
private class CategoryItemKey(
    private val key: (SeriesCategoryEntity) -> Any,
    private val items: List<SeriesCategoryEntity>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}

package br.com.aldetra.tv.ui.screens

import br.com.aldetra.tv.database.SeriesCategoryEntity

/**
 * Index-based content type; an index outside items throws IndexOutOfBoundsException.
 */
private class CategoryItemContentType(
    private val contentType: (SeriesCategoryEntity) -> Any?,
    private val items: List<SeriesCategoryEntity>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}

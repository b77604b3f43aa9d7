/*
 * A key function for series categories that yields null for every item.
 */
package br.com.aldetra.tv.ui.screens

import br.com.aldetra.tv.database.SeriesCategoryEntity

private object CategoryKeyDefault : (SeriesCategoryEntity) -> Any? {
    override fun invoke(item: SeriesCategoryEntity): Any? = null
}

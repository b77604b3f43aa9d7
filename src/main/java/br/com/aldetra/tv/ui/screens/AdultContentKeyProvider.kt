/*
 * Maps a list index to the key of the raw live category at that position, using the supplied key
 * function.
 */
package br.com.aldetra.tv.ui.screens

import br.com.aldetra.tv.database.RawLiveCategoryEntity

internal class AdultContentKeyProvider(
    private val key: (RawLiveCategoryEntity) -> Any,
    private val items: List<RawLiveCategoryEntity>
) {
    operator fun invoke(targetIndex: Int): Any {
        return key(items[targetIndex])
    }
}

/*
 * When a series row takes focus, records its id as the focused item and marks the list as focused.
 */
package br.com.aldetra.tv.ui.screens

internal class SeriesFocusItem(
    private val series: br.com.aldetra.tv.database.SeriesItemEntity,
    private val focusedItemId: androidx.compose.runtime.MutableState<String?>,
    private val listFocused: androidx.compose.runtime.MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        focusedItemId.value = series.id
        listFocused.value = true
    }
}

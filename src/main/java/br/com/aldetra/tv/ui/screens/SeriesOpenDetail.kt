/*
 * Before navigating to the series detail route, records the series as focused, saves the list's
 * first visible index and scroll offset, and sets restoreAfterDetail.
 */
package br.com.aldetra.tv.ui.screens

import br.com.aldetra.tv.ui.Routes

internal class SeriesOpenDetail(
    private val series: br.com.aldetra.tv.database.SeriesItemEntity,
    private val listState: androidx.compose.foundation.lazy.LazyListState,
    private val nav: androidx.navigation.NavHostController,
    private val focusedItemId: androidx.compose.runtime.MutableState<String?>,
    private val savedListIndex: androidx.compose.runtime.MutableIntState,
    private val savedListOffset: androidx.compose.runtime.MutableIntState,
    private val restoreAfterDetail: androidx.compose.runtime.MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        focusedItemId.value = series.id
        // The index and offset are read before navigate, so they capture the list as the user left
        // it.
        savedListIndex.intValue = listState.firstVisibleItemIndex
        savedListOffset.intValue = listState.firstVisibleItemScrollOffset
        restoreAfterDetail.value = true
        nav.navigate(Routes.seriesDetail(series.id))
    }
}

/*
 * Draws one series row in a lazy list: it looks up the series by index, builds a subtitle and
 * shows a TvListItem. Two callbacks live in the composer's remembered slots, so recompositions
 * reuse them: a focus action that sets the shared resultsFocused flag, and a click action that
 * opens the series detail.
 */
package br.com.aldetra.tv.ui.screens

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController

import br.com.aldetra.tv.database.SeriesItemEntity
import br.com.aldetra.tv.ui.components.TvListItem

class SearchSeriesItemContent(
    private val items: List<SeriesItemEntity>,
    private val nav: NavHostController,
    private val resultsFocused: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index must lie inside items, or this throws.
        val series: SeriesItemEntity = items[index]
        // Only nulls are dropped, so empty strings still add separators; "Série" appears only
        // when the joined text is blank, for example when all three fields are null.
        val subtitle = listOf(
            series.releaseDate,
            series.genre,
            series.rating,
        ).filterNotNull().joinToString(
            separator = " · ",
        ).ifBlank { "Série" }
        // Focus callback is remembered once; the click callback is renewed when nav or series change.
        val onFocus = remember { SeriesFocusResultsAction(resultsFocused) }
        val onClick = remember(nav, series) { OpenSeriesAction(nav, series) }
        TvListItem(
            title = series.name,
            subtitle = subtitle,
            imageUrl = series.cover,
            modifier = Modifier.fillMaxWidth(),
            width = 68.dp,
            aspectRatio = 2f / 3f,
            contentScale = ContentScale.Crop,
            onFocus = onFocus,
            onClick = onClick,
        )
    }
}

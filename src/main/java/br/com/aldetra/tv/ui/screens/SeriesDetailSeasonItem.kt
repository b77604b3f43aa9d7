/*
 * Renders a season button for the Int at the given index. Clicking it sets season through a
 * remembered SeriesDetailSeasonSelect, and the button shows as selected while season.intValue
 * equals that number.
 */
package br.com.aldetra.tv.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.remember

import br.com.aldetra.tv.ui.components.FocusButton

internal class SeriesDetailSeasonItem(
    private val items: List<*>,
    private val season: MutableIntState,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        // Elements must be Int, or this cast throws.
        val seasonNumber = items[index] as Int
        val selectSeason =
            remember(season, seasonNumber) {
                SeriesDetailSeasonSelect(seasonNumber, season)
            }
        FocusButton(
            label = "Temporada $seasonNumber",
            onClick = selectSeason,
            isSelected = season.intValue == seasonNumber,
        )
    }
}

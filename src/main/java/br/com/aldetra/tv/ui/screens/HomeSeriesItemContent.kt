/*
 * Renders one series entry of a lazy list as a fixed-width 2:3 poster card. It reads the item at
 * the given index as a series entity and passes the name, genre and cover to the card with a
 * remembered click handler.
 */
package br.com.aldetra.tv.ui.screens

import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.navigation.NavHostController

import br.com.aldetra.tv.database.SeriesItemEntity
import br.com.aldetra.tv.ui.components.TvCard

class HomeSeriesItemContent(
    private val items: List<Any?>,
    private val posterCard: androidx.compose.ui.unit.Dp,
    private val nav: NavHostController,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // Throws ClassCastException if the item at this index is not a series entity.
        val series = items[index] as SeriesItemEntity
        // Keyed on nav and series, so a new handler is built only when either changes.
        val onClick = remember(nav, series) { HomeSeriesClick(nav, series) }
        TvCard(
            title = series.name,
            subtitle = series.genre,
            imageUrl = series.cover,
            modifier = Modifier.width(posterCard),
            aspectRatio = 2f / 3f,
            contentScale = ContentScale.Fit,
            showTitle = true,
            onClick = onClick,
        )
    }
}

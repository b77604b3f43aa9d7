/*
 * Renders one movie entry of a lazy list as a fixed-width 2:3 poster card. It reads the item at
 * the given index as a VOD entity, builds a subtitle from year and rating, and wires a click
 * handler remembered per navigation controller and movie.
 */
package br.com.aldetra.tv.ui.screens

import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.navigation.NavHostController

import br.com.aldetra.tv.database.VodItemEntity
import br.com.aldetra.tv.ui.components.TvCard

class HomeVodItemContent(
    private val items: List<Any?>,
    private val posterCard: androidx.compose.ui.unit.Dp,
    private val nav: NavHostController,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // Throws ClassCastException if the item at this index is not a VOD entity.
        val movie = items[index] as VodItemEntity
        // Subtitle shows year and rating, skipping missing ones
        val subtitle = listOfNotNull(movie.year, movie.rating).joinToString(" · ")
        val onClick = remember(nav, movie) { HomeMovieClick(nav, movie) }
        TvCard(
            title = movie.name,
            subtitle = subtitle,
            imageUrl = movie.streamIcon,
            modifier = Modifier.width(posterCard),
            aspectRatio = 2f / 3f,
            contentScale = ContentScale.Fit,
            showTitle = true,
            onClick = onClick,
        )
    }
}

/*
 * Renders one movie search result: the entry at index i is cast to VodItemEntity and shown as a
 * TvListItem with a poster-shaped image, a subtitle built from its details, and remembered focus
 * and click actions.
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
import br.com.aldetra.tv.database.VodItemEntity
import br.com.aldetra.tv.ui.components.TvListItem

internal class MovieItemContent(
    private val items: List<Any?>,
    private val nav: NavHostController,
    private val resultsFocused: MutableState<Boolean>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) = LazyItem(scope, i)
    @Composable
    private fun LazyItem(scope: LazyItemScope, i: Int) {
        // Throws ClassCastException for any entry that is not a VodItemEntity.
        val entity: VodItemEntity = items[i] as VodItemEntity
        // Null fields are dropped before joining. Example: year 2020, genre null, rating 7.5 join
        // to 2020 · 7.5; with all three null the line is empty and the subtitle becomes Filme.
        val detailLine: String = listOfNotNull(entity.year, entity.genre, entity.rating).joinToString(" \u00B7 ")
        val subtitle: String = if (detailLine.isBlank()) {
            "Filme"
        } else {
            detailLine
        }
        val onFocus = remember {
            FocusResultsAction(resultsFocused)
        }
        // Keyed on nav and entity so a reused slot opens the movie it now shows.
        val onClick = remember(nav, entity) {
            OpenMovieAction(nav, entity)
        }
        TvListItem(
            title = entity.name,
            subtitle = subtitle,
            imageUrl = entity.streamIcon,
            modifier = Modifier.fillMaxWidth(),
            width = 68.dp,
            aspectRatio = 2f / 3f,
            contentScale = ContentScale.Crop,
            onFocus = onFocus,
            onClick = onClick,
        )
    }
}

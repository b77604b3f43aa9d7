/*
 * Draws one movie row in the catalog list from a VodItemEntity, with a poster, its title and a
 * metadata line. Focus, left-key and click events each build a small action object from the shared
 * states and run it at once. MovieDetailAction receives listState and the saved index, offset and
 * restore states along with nav, and ListFocusLettersAction receives the listFocused and panel
 * states.
 */
package br.com.aldetra.tv.ui.screens

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController

import br.com.aldetra.tv.database.VodItemEntity
import br.com.aldetra.tv.ui.components.TvListItem

internal class MoviesMovieItem(
    private val items: List<*>,
    private val returnItemId: String?,
    private val listFocusRequester: FocusRequester,
    private val focusedItemId: MutableState<String?>,
    private val savedListIndex: MutableIntState,
    private val listState: LazyListState,
    private val savedListOffset: MutableIntState,
    private val restoreAfterDetail: MutableState<Boolean>,
    private val nav: NavHostController,
    private val listFocused: MutableState<Boolean>,
    private val panel: MutableState<CatalogSidePanel>,
) {
    @Composable
    operator fun invoke(
        lazyItemScope: LazyItemScope,
        index: Int
    ) {
        // items must hold VodItemEntity elements at movie indices, or the cast throws
        // ClassCastException.
        val item: VodItemEntity = items.get(index) as VodItemEntity
        val title: String = item.name
        // Null parts are dropped before joining. For example, year "2010", genre null and rating
        // "7.5" give "2010 · 7.5", and all three null give "" which becomes "Filme".
        val subtitle: String = listOfNotNull(item.year, item.genre, item.rating).joinToString(" · ").ifBlank { "Filme" }
        val poster: String? = item.streamIcon
        val posterWidth: Dp = 68.dp
        // Only the row whose id equals returnItemId gets listFocusRequester. Every other row gets
        // null.
        TvListItem(
            title = title,
            subtitle = subtitle,
            imageUrl = poster,
            modifier = Modifier.fillMaxWidth(),
            imageWidth = posterWidth,
            // 2:3 poster ratio
            imageAspectRatio = 0.6666667f,
            imageContentScale = ContentScale.Fit,
            focusRequester = if (item.id == returnItemId) listFocusRequester else null,
            onFocus = {
                MovieFocusAction(item, focusedItemId, listFocused)()
            },
            leftKeyFocusRequester = {
                ListFocusLettersAction(listFocused, panel)()
            },
            onClick = {
                MovieDetailAction(item, listState, nav, focusedItemId, savedListIndex, savedListOffset, restoreAfterDetail)()
            },
        )
    }
}

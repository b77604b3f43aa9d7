/*
 * Opens a movie's detail route after recording where the list stood: the movie id as the focused
 * item, the first visible index, its scroll offset, and a restore flag.
 */
package br.com.aldetra.tv.ui.screens

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.navigation.NavHostController
import br.com.aldetra.tv.database.VodItemEntity
import br.com.aldetra.tv.ui.Routes

internal class MovieDetailAction(
    private val movie: VodItemEntity,
    private val listState: LazyListState,
    private val nav: NavHostController,
    private val focusedItemIdState: MutableState<String?>,
    private val savedListIndexState: MutableIntState,
    private val savedListOffsetState: MutableIntState,
    private val restoreAfterDetailState: MutableState<Boolean>,
) : () -> Unit {
  override fun invoke() {
    setFocusedItemId(focusedItemIdState, movie.id)
    // Index and offset are read together before navigating, so they describe the same frame. For
    // example, index 12 with offset 40 px means row 12 is scrolled 40 px past the top.
    setSavedListIndex(savedListIndexState, listState.firstVisibleItemIndex)
    setSavedListOffset(savedListOffsetState, listState.firstVisibleItemScrollOffset)
    setFlag(restoreAfterDetailState, value = true)
    // Navigation runs last, so every saved value is already written when the detail route is
    // pushed.
    nav.navigate(Routes.movie(movie.id))
  }
}

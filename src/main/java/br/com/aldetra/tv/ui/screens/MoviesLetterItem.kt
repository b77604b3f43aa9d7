/*
 * Draws one letter button of the letter index inside a lazy list, using state objects shared with
 * the movie list. A click runs a JumpToLetterAction with that list and state, and left or right
 * keys close the side panel through the shared panel state.
 */
package br.com.aldetra.tv.ui.screens

import br.com.aldetra.tv.database.VodItemEntity
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester

import br.com.aldetra.tv.ui.components.FocusButton

import kotlinx.coroutines.CoroutineScope

internal class MoviesLetterItem(
    private val items: List<*>,
    private val visible: List<VodItemEntity>,
    private val focusedItemId: MutableState<String?>,
    private val coroutineScope: CoroutineScope,
    private val listState: LazyListState,
    private val currentLetter: String,
    private val letterFocusRequester: FocusRequester?,
    private val panel: MutableState<CatalogSidePanel>,
    private val pendingListFocus: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(
        lazyItemScope: LazyItemScope,
        index: Int
    ) {
        // items must hold String letters here, since the cast throws ClassCastException for any
        // other element type.
        val ch: String = items.get(index) as String
        // A new JumpToLetterAction is built on each click, so it always sees the current visible
        // list and states.
        val onClickLetter: () -> Unit = {
            JumpToLetterAction(ch, visible, coroutineScope, focusedItemId, listState, panel, pendingListFocus)()
        }
        // Only the button matching currentLetter gets letterFocusRequester. Right also sets
        // pendingListFocus to true, while left only sets the panel to NONE.
        FocusButton(
            text = ch,
            onClick = onClickLetter,
            modifier = Modifier.fillMaxWidth(),
            selected = ch == currentLetter,
            focusRequester = if (ch == currentLetter) letterFocusRequester else null,
            onLeft = { panel.value = CatalogSidePanel.NONE },
            onRight = {
                panel.value = CatalogSidePanel.NONE
                pendingListFocus.value = true
            },
        )
    }
}

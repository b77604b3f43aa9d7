/*
 * Draws one letter button in a lazy list, picking the letter from items at the given index. Its
 * click handler is a SeriesJumpToLetter built from the visible series, the coroutine scope, the
 * list state and the shared focus and panel states. The button whose letter equals currentLetter
 * is emphasized and also takes letterFocusRequester.
 */
package br.com.aldetra.tv.ui.screens

import br.com.aldetra.tv.database.SeriesItemEntity
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester

import br.com.aldetra.tv.ui.components.FocusButton

import kotlinx.coroutines.CoroutineScope

internal class LetterItemContent(
    private val items: List<String>,
    private val visible: List<SeriesItemEntity>,
    private val focusedItemIdState: MutableState<String?>,
    private val scope: CoroutineScope,
    private val listState: LazyListState,
    private val currentLetter: String?,
    private val letterFocusRequester: FocusRequester,
    private val panelState: MutableState<CatalogSidePanel>,
    private val pendingListFocusState: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val letter = items[index]
        // The keys include letter, so each row gets its own handler. panelState and
        // pendingListFocusState are not keys, so swapping them alone does not rebuild it.
        val onClick = remember(visible, focusedItemIdState, this.scope, listState, letter) {
            SeriesJumpToLetter(
                letter = letter,
                visible = visible,
                scope = this.scope,
                focusedItemId = focusedItemIdState,
                listState = listState,
                panel = panelState,
                pendingListFocus = pendingListFocusState,
            )
        }

        // Only the row matching currentLetter gets the focus requester; the others pass null. The
        // onFocused and onFocusRequested handlers are remembered without keys, so each row keeps
        // the ones made the first time it was composed.
        FocusButton(
            text = letter,
            onClick = onClick,
            modifier = Modifier.fillMaxWidth(),
            emphasized = letter == currentLetter,
            focusRequester = if (letter == currentLetter) letterFocusRequester else null,
            onFocused = remember { SeriesPanelLetters(panelState) },
            onFocusRequested = remember { SeriesReturnToList(panelState, pendingListFocusState) },
        )
    }
}

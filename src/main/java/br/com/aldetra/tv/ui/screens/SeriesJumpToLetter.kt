/*
 * Click handler for one letter. It forwards the visible series, the coroutine scope, and the
 * focus, list and panel state to seriesScreenJumpToLetter, together with letter.
 */
package br.com.aldetra.tv.ui.screens

internal class SeriesJumpToLetter(
    private val letter: String,
    private val visible: List<br.com.aldetra.tv.database.SeriesItemEntity>,
    private val scope: kotlinx.coroutines.CoroutineScope,
    private val focusedItemId: androidx.compose.runtime.MutableState<String?>,
    private val listState: androidx.compose.foundation.lazy.LazyListState,
    private val panel: androidx.compose.runtime.MutableState<br.com.aldetra.tv.ui.screens.CatalogSidePanel>,
    private val pendingListFocus: androidx.compose.runtime.MutableState<Boolean>,
) : () -> Unit {
    /**
     * The handler holds state objects rather than their values, so each click works on current
     * state.
     */
    override fun invoke() = seriesScreenJumpToLetter(visible,
                scope,
                focusedItemId,
                listState,
                panel,
                pendingListFocus,
                letter)
}

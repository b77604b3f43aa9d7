/*
 * Wraps a jump to a starting letter as a no-argument function. Invoking it calls jumpToLetter with
 * the captured visible list, coroutine scope, focus, list and panel state.
 */
package br.com.aldetra.tv.ui.screens

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import br.com.aldetra.tv.database.VodItemEntity
import kotlinx.coroutines.CoroutineScope

internal class JumpToLetterAction(
    private val letter: String,
    private val visible: List<VodItemEntity>,
    private val scope: CoroutineScope,
    private val focusedItemIdState: MutableState<String?>,
    private val listState: LazyListState,
    private val panelState: MutableState<CatalogSidePanel>,
    private val pendingListFocusState: MutableState<Boolean>,
) : () -> Unit {
  /**
   * letter moves from the first constructor argument to the last call argument. The jump works
   * over whatever visible list was captured when this action was built.
   */
  override fun invoke(): Unit = jumpToLetter(
      visible,
      scope,
      focusedItemIdState,
      listState,
      panelState,
      pendingListFocusState,
      letter,
  )
}

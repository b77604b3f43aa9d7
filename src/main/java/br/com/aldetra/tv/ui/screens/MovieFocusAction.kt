/*
 * Records movie.id through setFocusedItemId and passes true for listFocusedState to setFlag, in
 * that order.
 */
package br.com.aldetra.tv.ui.screens

import androidx.compose.runtime.MutableState
import br.com.aldetra.tv.database.VodItemEntity

internal class MovieFocusAction(
    private val movie: VodItemEntity,
    private val focusedItemIdState: MutableState<String?>,
    private val listFocusedState: MutableState<Boolean>,
) : () -> Unit {
  override fun invoke() {
    setFocusedItemId(focusedItemIdState, movie.id)
    setFlag(listFocusedState, true)
  }
}

/*
 * Invoking calls returnToList with panelState and pendingListFocusState, in that order. It reads
 * or changes nothing itself.
 */
package br.com.aldetra.tv.ui.screens

import androidx.compose.runtime.MutableState

internal class ReturnToListAction(
    private val panelState: MutableState<CatalogSidePanel>,
    private val pendingListFocusState: MutableState<Boolean>,
) : () -> Unit {
  override fun invoke(): Unit = returnToList(panelState, pendingListFocusState)
}

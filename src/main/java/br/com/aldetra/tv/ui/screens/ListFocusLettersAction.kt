/*
 * On invoke, passes false for listFocusedState to setFlag, then passes LETTERS for panelState to
 * setActiveSidePanel, in that order.
 */
package br.com.aldetra.tv.ui.screens

import androidx.compose.runtime.MutableState

internal class ListFocusLettersAction(
    private val listFocusedState: MutableState<Boolean>,
    private val panelState: MutableState<CatalogSidePanel>,
) : () -> Unit {
  override fun invoke() {
    setFlag(listFocusedState, false)
    setActiveSidePanel(panelState, CatalogSidePanel.LETTERS)
  }
}

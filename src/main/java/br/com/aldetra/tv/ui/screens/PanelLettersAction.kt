/*
 * Invoking passes CatalogSidePanel.LETTERS with panelState to setActiveSidePanel.
 * CategoryItemContent remembers one as each row's onFocus handler.
 */
package br.com.aldetra.tv.ui.screens

import androidx.compose.runtime.MutableState

internal class PanelLettersAction(
    private val panelState: MutableState<CatalogSidePanel>,
) : () -> Unit {
  override fun invoke(): Unit = setActiveSidePanel(panelState, CatalogSidePanel.LETTERS)
}

/*
 * Invoking passes CatalogSidePanel.CATEGORIES with the held panelState to setActiveSidePanel. It
 * takes no other input.
 */
package br.com.aldetra.tv.ui.screens

import androidx.compose.runtime.MutableState

internal class PanelCategoriesAction(
    private val panelState: MutableState<CatalogSidePanel>,
) : () -> Unit {
  override fun invoke(): Unit = setActiveSidePanel(panelState, CatalogSidePanel.CATEGORIES)
}

/*
 * When invoked, switches the catalog side panel to LETTERS by writing through the shared
 * MutableState.
 */
package br.com.aldetra.tv.ui.screens

internal class SeriesPanelLetters(
    private val panel: androidx.compose.runtime.MutableState<br.com.aldetra.tv.ui.screens.CatalogSidePanel>,
) : () -> Unit {
    override fun invoke() {
        panel.value = CatalogSidePanel.LETTERS
    }
}

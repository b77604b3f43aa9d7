/*
 * Clears the list-focus flag, then switches the side panel to LETTERS.
 */
package br.com.aldetra.tv.ui.screens

internal class SeriesFocusLetters(
    private val listFocused: androidx.compose.runtime.MutableState<Boolean>,
    private val panel: androidx.compose.runtime.MutableState<br.com.aldetra.tv.ui.screens.CatalogSidePanel>,
) : () -> Unit {
    override fun invoke() {
        listFocused.value = false
        panel.value = CatalogSidePanel.LETTERS
    }
}

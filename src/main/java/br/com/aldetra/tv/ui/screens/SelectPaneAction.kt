/*
 * Click handler that only changes the selected settings pane, leaving the show-pane flag
 * untouched.
 */
package br.com.aldetra.tv.ui.screens

import androidx.compose.runtime.MutableState

internal class SelectPaneAction(
    private val pane: SettingsPane,
    private val selected: MutableState<SettingsPane>,
) : () -> Unit {
    override fun invoke() {
        selected.value = pane
    }
}

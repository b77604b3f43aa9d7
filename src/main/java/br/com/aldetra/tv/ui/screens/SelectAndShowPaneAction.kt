/*
 * Click handler that selects the given settings pane and then sets the flag that shows the
 * selected pane.
 */
package br.com.aldetra.tv.ui.screens

import androidx.compose.runtime.MutableState

internal class SelectAndShowPaneAction(
    private val pane: SettingsPane,
    private val selected: MutableState<SettingsPane>,
    private val showSelectedPane: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        selected.value = pane
        showSelectedPane.value = true
    }
}

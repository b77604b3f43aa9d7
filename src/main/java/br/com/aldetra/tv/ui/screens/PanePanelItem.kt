/*
 * Renders one row of a settings-pane list: the pane at the given index goes inside a full-width
 * TvPanel, and SettingsPaneEntry draws its content from the shared selected and showSelectedPane
 * states.
 */
package br.com.aldetra.tv.ui.screens

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import br.com.aldetra.tv.ui.components.TvPanel

internal class PanePanelItem(
    private val items: List<SettingsPane>,
    private val selected: MutableState<SettingsPane>,
    private val showSelectedPane: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val pane = items[index]
        TvPanel(Modifier.fillMaxWidth()) {
            // A new SettingsPaneEntry is built on each recomposition, but it gets the same
            // MutableState objects, so its writes are seen by every row built from this
            // PanePanelItem.
            with(SettingsPaneEntry(pane, selected, showSelectedPane)) { invoke() }
        }
    }
}

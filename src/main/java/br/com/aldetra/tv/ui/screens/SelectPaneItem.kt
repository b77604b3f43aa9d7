/*
 * Renders one settings pane in a lazy list as a full-width FocusButton labelled with the pane's
 * label. Clicking runs SelectPaneAction with the shared selected state, and the button is marked
 * selected while selected.value equals this pane.
 */
package br.com.aldetra.tv.ui.screens

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import br.com.aldetra.tv.ui.components.FocusButton

internal class SelectPaneItem(
    private val items: List<SettingsPane>,
    private val selected: MutableState<SettingsPane>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val pane = items[index]
        val label = pane.label
        // Remembered per selected state and pane ordinal, so recompositions reuse the action
        // unless this row's pane changes.
        val onClick = remember(selected, pane.ordinal) {
            SelectPaneAction(pane, selected)
        }
        FocusButton(
            text = label,
            onClick = onClick,
            modifier = Modifier.fillMaxWidth(),
            selected = selected.value == pane,
        )
    }
}

/*
 * Composes a settings-list entry in a column: a full-width button labelled with the pane, then its
 * subtitle in small secondary text. Clicking writes both shared states via
 * SelectAndShowPaneAction.
 */
package br.com.aldetra.tv.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier

import br.com.aldetra.tv.ui.components.FocusButton
import br.com.aldetra.tv.ui.theme.AppColors

internal class SettingsPaneEntry(
    private val pane: SettingsPane,
    private val selected: MutableState<SettingsPane>,
    private val showSelectedPane: MutableState<Boolean>,
) {
    @Composable
    operator fun ColumnScope.invoke() {
        FocusButton(
            text = pane.label,
            onClick = remember(selected, pane, showSelectedPane) {
                SelectAndShowPaneAction(pane, selected, showSelectedPane)
            },
            modifier = Modifier.fillMaxWidth(),
        )
        Text(
            text = pane.subtitle,
            style = MaterialTheme.typography.bodySmall,
            color = AppColors.textSecondary,
        )
    }
}

package br.com.aldetra.tv.ui.screens

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import br.com.aldetra.tv.core.QualityPreference
import br.com.aldetra.tv.repository.StartupDestination
import br.com.aldetra.tv.repository.TechnicalSettings
import br.com.aldetra.tv.ui.AppViewModel
import br.com.aldetra.tv.ui.components.FocusButton
import br.com.aldetra.tv.ui.theme.AppColors

/**
 * Takes the State rather than its value, so click handlers can read the current value.
 */
@Composable
private fun LazyItemScope.UpdateSettingsItem(
    model: AppViewModel,
    state: State<UpdateState>,
) {
    SettingsPanel("Atualizador do AldeTra") {
        UpdateSettingsContent(model.container.updates, state.value)
    }
}


@Composable
private fun LazyItemScope.StartupSettingsItem(
    model: AppViewModel,
    state: State<TechnicalSettings>,
) {
    SettingsPanel("Página inicial do app") {
        Text(
            "Escolha o que o AldeTra deve abrir depois que a biblioteca estiver pronta.",
            color = AppColors.textSecondary,
        )
        Spacer(Modifier.height(10.dp))
        // Horizontal scrolling keeps all three buttons reachable by focus when the row is narrower
        // than they are.
        Row(
            Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            FocusButton(
                "Guia Início",
                {
                    // state.value is read when the button is pressed, not when it was drawn, so
                    // only startupDestination changes and any newer settings are kept.
                    model.updateSettings(
                        state.value.copy(startupDestination = StartupDestination.HOME)
                    )
                },
                selected = state.value.startupDestination == StartupDestination.HOME,
            )
            FocusButton(
                "Guia TV",
                {
                    model.updateSettings(
                        state.value.copy(startupDestination = StartupDestination.LIVE)
                    )
                },
                selected = state.value.startupDestination == StartupDestination.LIVE,
            )
            FocusButton(
                "Último canal",
                {
                    model.updateSettings(
                        state.value.copy(startupDestination = StartupDestination.LAST_CHANNEL)
                    )
                },
                selected = state.value.startupDestination == StartupDestination.LAST_CHANNEL,
            )
        }
    }
}


@Composable
private fun LazyItemScope.QualitySettingsItem(
    model: AppViewModel,
    state: State<TechnicalSettings>,
) {
    SettingsPanel("Qualidade preferida") {
        LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // One button per enum entry, in declaration order, so a new entry shows up without
            // changes here.
            items(QualityPreference.entries) { quality ->
                FocusButton(quality.summaryLabel(), {
                    // Both preferred and last quality choice are set to the clicked entry, and
                    // copying from state.value at click time keeps every other field as it is now.
                    model.updateSettings(
                        state.value.copy(
                            preferredQuality = quality,
                            lastQualityChoice = quality,
                        )
                    )
                }, selected = state.value.preferredQuality == quality)
            }
        }
    }
}


@Composable
private fun LazyItemScope.CodecSettingsItem(
    model: AppViewModel,
    state: State<TechnicalSettings>,
) {
    SettingsPanel("Codec preferido") { codecSettingsPanelContent(model, state) }
}

/**
 * The when has no else branch, so adding a QualityPreference entry will not compile until it gets
 * a label here.
 */
private fun QualityPreference.summaryLabel(): String = when (this) {
    QualityPreference.ASK -> "Perguntar"
    QualityPreference.FOUR_K -> "Sempre 4K"
    QualityPreference.FULL_HD -> "Sempre Full HD"
    QualityPreference.SIZE -> "Sempre mais leve"
}

package br.com.aldetra.tv.ui.screens

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController
import br.com.aldetra.tv.core.BrazilianStates
import br.com.aldetra.tv.database.ServerProfileEntity
import br.com.aldetra.tv.repository.TechnicalSettings
import br.com.aldetra.tv.ui.AppViewModel
import br.com.aldetra.tv.ui.components.FocusButton
import br.com.aldetra.tv.ui.components.TvSettingToggle
import br.com.aldetra.tv.ui.theme.AppColors
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
private fun LazyItemScope.autoplayNextEpisodeItem(
    vm: AppViewModel,
    settingsState: State<TechnicalSettings>
) {
    // The displayed value is read here during composition, but onChange reads the state again when
    // clicked, so the copy starts from the newest settings. Reusing this captured snapshot could
    // undo a change saved after the last recomposition.
    val settings = settingsFromState(settingsState)
    TvSettingToggle(
        title = "Próximo episódio automático",
        subtitle = null,
        checked = settings.autoplayNextEpisode,
        onChange = {
            vm.updateSettings(settingsFromState(settingsState).copy(
                autoplayNextEpisode = it
            ))
        }
    )
}

@Composable
private fun LazyItemScope.generalRegionItem(
    activeProfile: ServerProfileEntity,
    scope: CoroutineScope,
    vm: AppViewModel
) {
            SettingsPanel("Região geral") {
                Text(
                    "Prioriza afiliadas do estado escolhido. A configuração pode ser sobrescrita por canal.",
                    color = AppColors.textSecondary
                )
                Spacer(Modifier.height(8.dp))
                // A null region is shown as "Automático", the same condition that highlights the
                // Automático button below.
                Text(
                    "Selecionado: ${activeProfile.preferredRegion ?: "Automático"}",
                    color = AppColors.primary,
                    style = MaterialTheme.typography.titleMedium
                )
                Spacer(Modifier.height(10.dp))
                LazyRow(horizontalArrangement = Arrangement.spacedBy(7.dp)) {
                    item {
                        FocusButton(
                            text = "Automático",
                            primary = activeProfile.preferredRegion == null,
                            onClick = {
                                scope.launch {
                                    // This suspend call runs in the caller's scope rather than in
                                    // the click callback. The highlight moves only once a profile
                                    // with the new region is passed back in.
                                    vm.applyAutomaticRegion(
                                        activeProfile
                                    )
                                }
                            }
                        )
                    }
                    // At most one button is highlighted: Automático when the region is null, or
                    // the matching code. A stored region missing from BrazilianStates.codes
                    // highlights none, though the label above still shows it.
                    items(BrazilianStates.codes) { state ->
                        FocusButton(
                            text = state,
                            scaleOnFocus = false,
                            primary = activeProfile.preferredRegion == state,
                            onClick = {
                                scope.launch {
                                    vm.setRegion(
                                        activeProfile,
                                        state
                                    )
                                }
                            }
                        )
                    }
                }
            }
}

@Composable
private fun LazyItemScope.organizationItem(nav: NavHostController) {
            SettingsPanel("Organização") {
                SettingsActionRow {
                    FocusButton(
                        "Categorias / Minha TV",
                        onClick = { nav.navigate("categories") })
                    FocusButton(
                        "Mapeamentos",
                        onClick = { nav.navigate("mapping-diagnostics") })
                }
            }
}

@Composable
private fun LazyItemScope.backupRestoreItem(
    exportLauncher: ManagedActivityResultLauncher<String, Uri?>,
    importLauncher: ManagedActivityResultLauncher<Array<String>, Uri?>,
    settingsState: State<TechnicalSettings>,
    backupMessage: MutableState<String?>
) {
            SettingsPanel("Backup e restauração") {
                backupRestoreRows(exportLauncher, importLauncher, settingsState, backupMessage)
            }
}

/**
 * Inside composition this read subscribes to recomposition. Inside a callback it returns the value
 * at call time.
 */
private fun settingsFromState(settingsState: State<TechnicalSettings>): TechnicalSettings =
    settingsState.value

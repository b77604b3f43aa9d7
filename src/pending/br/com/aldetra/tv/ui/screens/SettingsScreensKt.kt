package br.com.aldetra.tv.ui.screens

import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController
import br.com.aldetra.tv.database.ServerProfileEntity
import br.com.aldetra.tv.ui.AppViewModel
import br.com.aldetra.tv.ui.components.FocusButton
import br.com.aldetra.tv.ui.components.TvPageHeader
import kotlinx.coroutines.CoroutineScope

// One entry per settings pane, keyed by the pane's enum name.
private fun LazyListScope.paneListItems(
    selectedPane: MutableState<SettingsPane>,
) {
    // Enum names are unique, so each pane keeps a stable key however the list recomposes.
    items(
        items = SettingsPane.entries,
        key = { it.name },
    ) { pane ->
        val selected = pane == selectedPane.value
        // Only the button for the current pane is marked selected; clicking any button makes its
        // pane current.
        FocusButton(
            text = pane.label,
            onClick = { selectedPane.value = pane },
            modifier = Modifier.fillMaxWidth(),
            selected = selected,
        )
    }
}

// Header item followed by the sections of the selected pane.
private fun LazyListScope.paneSections(
    isTablet: Boolean,
    showPaneList: MutableState<Boolean>,
    selectedPane: MutableState<SettingsPane>,
    controller: NavHostController,
    selectedProfile: State<ServerProfileEntity?>,
    accountInfo: State<XtreamAccountInfo?>,
    model: AppViewModel,
    licenseState: State<LicenseUpdateState?>,
    updaterState: State<UpdaterState?>,
    updaterOptions: State<UpdaterOptions>,
    scope: CoroutineScope,
    imagePicker: ManagedActivityResultLauncher<String, Uri?>,
    soundPicker: ManagedActivityResultLauncher<String, Uri?>,
    remoteSound: MutableState<String?>,
    context: Context,
) {
    item {
        // Only tablet layouts get a back button, above the header with 12dp of space.
        if (isTablet) {
            // Remembered per showPaneList so recompositions reuse the same lambda; clearing the
            // flag sends tablet layouts back to the pane list.
            val back = remember(showPaneList) { { showPaneList.value = false } }
            FocusButton(text = "← Categorias", onClick = back, modifier = Modifier.fillMaxWidth())
            Spacer(Modifier.height(12.dp))
        }
        TvPageHeader(selectedPane.value.label, selectedPane.value.subtitle)
        Spacer(Modifier.height(4.dp))
    }
    // The pane sections are built from the value read here, so changing selectedPane rebuilds
    // them. Each SettingsPane entry needs its own branch.
    when (selectedPane.value) {
        SettingsPane.ACCOUNT -> {
            // Xtream connection actions come first, followed by the account status item.
            item {
                SettingsPanel(title = "Conexão Xtream") {
                    SettingsActionRow { xtreamActionButtons(controller, selectedProfile) }
                }
            }
            item { accountStatus(accountInfo) }
        }
        SettingsPane.LICENSE -> item { licenseSection(model, licenseState) }
        SettingsPane.UPDATES -> {
            item { updatesSection(model, updaterState) }
            item { updatesOptions(model, updaterOptions) }
        }
        SettingsPane.LIVE -> {
            item { liveBufferSettings(model, updaterState) }
            item { liveEpgSettings(model, updaterState) }
            item { liveFormatSettings(model, updaterState) }
            item { liveSortSettings(model, updaterState) }
            item { liveCategorySettings(model, updaterState) }
            item { liveHiddenSettings(model, updaterState) }
            item { liveFavoriteSettings(model, updaterState) }
            item { liveCacheSettings(model, updaterState) }
            item { liveRefreshSettings(model, updaterState) }
            item { liveTimeoutSettings(model, updaterState) }
            // A profile details item is added only while a profile is selected; with none, the
            // pane ends after the timeout settings.
            selectedProfile.value?.let { profile ->
                item { profileDetails(profile, scope, model) }
            }
        }
        SettingsPane.PERSONALIZATION -> {
            item { personalizationTheme(controller) }
            item { personalizationLaunchers(imagePicker, soundPicker, accountInfo, remoteSound) }
        }
        SettingsPane.PARENTAL -> item { parentalControls(model, controller) }
        SettingsPane.DIAGNOSTICS -> item { diagnostics(controller) }
        SettingsPane.STORAGE -> item { storageSettings(context, selectedProfile, scope, model) }
        SettingsPane.APPEARANCE -> item { appearanceSettings() }
        SettingsPane.ABOUT -> item { aboutSettings() }
    }
}

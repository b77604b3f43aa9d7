/*
 * Builds the settings area of a TV client in Jetpack Compose: a settings screen split into panes,
 * a profile screen, an adult-content screen for parental blocks, and a categories list with an
 * editor. Screens collect view-model flows into State holders and pass the holders down, not their
 * values, so click handlers read `state.value` when they run. Settings changes are written back as
 * a `copy` of `TechnicalSettings` with one field changed, which keeps every other field as it is.
 * PIN, block, backup and category changes go through the view model and its container, mostly
 * inside coroutines. SettingsScreen owns the pane selection, the restore dialog flag and two
 * document pickers, and paneSections emits the selected pane.
 */
package br.com.aldetra.tv.ui.screens

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewModelScope
import androidx.navigation.NavHostController
import br.com.aldetra.tv.ui.AppViewModel
import br.com.aldetra.tv.ui.theme.AppColors
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import android.content.Context
import android.net.Uri
import androidx.activity.compose.BackHandler
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.unit.dp
import br.com.aldetra.tv.database.ServerProfileEntity
import br.com.aldetra.tv.ui.components.TvPageHeader
import br.com.aldetra.tv.ui.components.TvPanel
import kotlinx.coroutines.CoroutineScope
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.MaterialTheme
import br.com.aldetra.tv.database.UserProfileEntity
import br.com.aldetra.tv.licensing.LicenseCode
import br.com.aldetra.tv.licensing.LicenseSnapshot
import br.com.aldetra.tv.repository.TechnicalSettings
import br.com.aldetra.tv.ui.Routes
import br.com.aldetra.tv.ui.components.FocusButton
import br.com.aldetra.tv.ui.components.TvSettingToggle
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.rememberScrollState
import br.com.aldetra.tv.core.QualityPreference
import br.com.aldetra.tv.repository.StartupDestination
import br.com.aldetra.tv.core.CodecPreference
import br.com.aldetra.tv.core.BrazilianStates
import android.widget.Toast
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import androidx.compose.material3.OutlinedTextField
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.focus.focusProperties
import br.com.aldetra.tv.ui.components.TvTextField
import androidx.compose.runtime.collectAsState
import kotlinx.coroutines.flow.flowOf
import androidx.compose.material3.Button
import br.com.aldetra.tv.core.PinManager
import br.com.aldetra.tv.database.CanonicalChannelEntity
import br.com.aldetra.tv.database.CustomCategoryEntity
import br.com.aldetra.tv.database.RawLiveCategoryEntity
import br.com.aldetra.tv.database.SeriesCategoryEntity
import br.com.aldetra.tv.database.VodCategoryEntity
import androidx.compose.runtime.LaunchedEffect
import br.com.aldetra.tv.ui.components.SectionTitle
import br.com.aldetra.tv.ui.components.ParentalActionButton
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.sp
import br.com.aldetra.tv.ui.components.StatusBadge
import br.com.aldetra.tv.ui.theme.Accent
import br.com.aldetra.tv.ui.theme.AccentBlue
import br.com.aldetra.tv.ui.theme.AccentOrange
import br.com.aldetra.tv.ui.theme.BorderSoft
import br.com.aldetra.tv.ui.theme.TextPrimary
import br.com.aldetra.tv.ui.theme.TextSecondary
import br.com.aldetra.tv.ui.theme.TextTertiary
import br.com.aldetra.tv.ui.components.EmptyState
import br.com.aldetra.tv.database.CategoryCustomizationEntity
import androidx.compose.ui.text.input.PasswordVisualTransformation
import br.com.aldetra.tv.database.ChannelCustomizationEntity
import br.com.aldetra.tv.updater.UpdateState

/**
 * Entry point of the settings area. It collects the view-model flows with lifecycle awareness and
 * keeps them as State objects rather than unwrapped values, so the nested item builders and the
 * launcher callbacks see the newest value at the moment they run. It owns the pane selection, the
 * document launchers and the restore dialog, and hands everything to SettingsScreenBody inside a
 * BoxWithConstraints so the body can size itself from the available width.
 */
@Composable
fun SettingsScreen(vm: AppViewModel, nav: NavHostController) {
    val technical = vm.technical.collectAsStateWithLifecycle()
    val activeServer = vm.activeServer.collectAsStateWithLifecycle()
    val activeProfile = vm.activeProfile.collectAsStateWithLifecycle()
    // License and update state come from services on the view model's container, not from the view
    // model itself, but they are collected the same way as the other flows.
    val license = vm.container.licensing.state.collectAsStateWithLifecycle()
    val updateState = vm.container.updates.state.collectAsStateWithLifecycle()
    val ctx = LocalContext.current
    // Coroutines started from the launcher results and from the dialog run in this scope, so they
    // are cancelled if SettingsScreen leaves composition before they finish.
    val scope = rememberCoroutineScope()
    // The selected pane and pane-open flag survive recreation; the restore dialog flag uses
    // remember and resets.
    val pane = rememberSaveable { mutableStateOf(SettingsPane.ACCOUNT) }
    val paneOpen = rememberSaveable { mutableStateOf(false) }
    val showRestoreConfirm = remember { mutableStateOf(false) }
    // The CreateDocument contract takes the suggested file name as its input, which
    // ImportExportContent supplies. A null uri means the user cancelled the picker, and then
    // nothing happens.
    val exportSettings = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("application/json")) { uri ->
        if (uri != null) {
            val profile = activeProfile.value
            // The export button is already disabled without a profile, but this second check
            // covers a profile that became null while the picker was open. exportBackup reads
            // profileState again inside the coroutine, and any exception there is caught by its
            // runCatching and shown as a toast.
            if (profile != null) {
                scope.launch {
                    exportBackup(vm, ctx, uri, activeProfile)
                }
            }
        }
    }
    // OpenDocument takes an array of MIME types as input; ImportExportContent passes
    // application/json and text/plain, so plain text files can be picked as well.
    val importSettings = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri != null) {
            val profile = activeProfile.value
            if (profile != null) {
                scope.launch {
                    // Import follows the same guards as export; a missing stream or a failed
                    // import ends in a toast with the error message, not in a crash.
                    importBackup(ctx, uri, vm, activeProfile)
                }
            }
        }
    }
    // BoxWithConstraints exposes maxWidth to SettingsScreenBody, which uses it to decide between
    // the compact and the two-column layout.
    BoxWithConstraints(
        Modifier.fillMaxSize(),
    ) {
        SettingsScreenBody(paneOpen, nav, activeServer, pane, activeProfile, license, vm, technical, updateState, scope, exportSettings, importSettings, ctx, showRestoreConfirm)
    }
    // The dialog exists only while the flag is true. The flag uses plain remember, so after
    // recreation the dialog is closed even though the selected pane is restored.
    if (showRestoreConfirm.value) {
        // Remembering the dismiss lambda gives AlertDialog the same instance on every
        // recomposition instead of a new one each time.
        val dismiss = remember { { showRestoreConfirm.value = false } }
        // Confirming runs RestoreButton, which hides the dialog first and only then launches the
        // reset for the active profile; cancelling or dismissing just clears the flag.
        AlertDialog(
            onDismissRequest = dismiss,
            confirmButton = { RestoreButton(activeProfile, scope, vm, showRestoreConfirm) },
            dismissButton = { CancelButton(showRestoreConfirm) },
            title = SettingsScreensLambdas.restoreTitle,
            text = SettingsScreensLambdas.restoreMessage,
            containerColor = AppColors.surface,
            titleContentColor = AppColors.textPrimary,
            textContentColor = AppColors.textSecondary,
        )
    }
}

/**
 * Chooses the layout from the width it is given. Below 840dp it is compact and shows either the
 * pane list or the open pane across the full width. At 840dp or more a fixed 246dp sidebar with
 * the panes sits beside the pane content. For example, at 800dp with paneOpen false only the list
 * shows. Choosing a pane sets both the pane and paneOpen, and system back or the back button from
 * paneSections clears paneOpen again.
 */
@Composable
internal fun BoxWithConstraintsScope.SettingsScreenBody(
    paneOpenState: MutableState<Boolean>,
    controller: NavHostController,
    serverState: State<ServerProfileEntity?>,
    paneState: MutableState<SettingsPane>,
    profileState: State<UserProfileEntity?>,
    licenseState: State<LicenseSnapshot>,
    model: AppViewModel,
    settingsState: State<TechnicalSettings>,
    updateState: State<UpdateState>,
    scope: CoroutineScope,
    exportPicker: ManagedActivityResultLauncher<String, Uri?>,
    importPicker: ManagedActivityResultLauncher<Array<String>, Uri?>,
    context: Context,
    restoreDialogState: MutableState<Boolean>
) {
    // The 840dp threshold is measured on the box's own maxWidth, not on the screen, so the same
    // device can switch layouts if the box is given less space.
    val compact = maxWidth < 840.dp
    var paneOpen by paneOpenState
    // Back is intercepted only while a pane is open in the compact layout. In the two-column
    // layout, or while the list is showing, back is not handled here.
    BackHandler(enabled = compact && paneOpen) { paneOpen = false }

    Column(modifier = Modifier.fillMaxSize(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        // Narrow layouts show only the pane list until a pane is opened.
        if (compact && !paneOpen) {
            LazyColumn(
                modifier = Modifier.fillMaxSize().padding(horizontal = 16.dp, vertical = 12.dp),
                contentPadding = PaddingValues(bottom = 28.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                // The subtitle reads "name · status", with "status desconhecido" when the server
                // has no status. Without an active server the subtitle is null.
                item {
                    TvPageHeader("Configurações", serverState.value?.let { "${it.name} · ${it.status ?: "status desconhecido"}" })
                    Spacer(Modifier.height(8.dp))
                }
                // The enum name is the key, so each pane row keeps its identity and focus state
                // across recompositions. Selecting a row both stores the pane and opens it.
                items(SettingsPane.entries, key = { it.name }) { item ->
                    SettingsPaneItem(
                        pane = item,
                        selected = paneState.value == item,
                        onSelect = {
                            paneState.value = item
                            paneOpen = true
                        }
                    )
                }
            }
        } else {
            // The compact layout with an open pane also uses this Row, with smaller padding
            // (14/12dp against 20/18dp) and no sidebar.
            Row(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(horizontal = if (compact) 14.dp else 20.dp, vertical = if (compact) 12.dp else 18.dp),
                horizontalArrangement = Arrangement.spacedBy(14.dp),
                verticalAlignment = Alignment.Top
            ) {
                // The sidebar is drawn only in the wide layout. In the compact layout the open
                // pane's own back button, added by paneSections, takes its place.
                if (!compact) {
                    TvPanel(modifier = Modifier.width(246.dp).fillMaxHeight()) {
                        TvPageHeader("Configurações", serverState.value?.let { "${it.name} · ${it.status ?: "status desconhecido"}" })
                        Spacer(Modifier.height(14.dp))
                        LazyColumn(
                            modifier = Modifier.fillMaxWidth().weight(1f),
                            contentPadding = PaddingValues(bottom = 18.dp),
                            verticalArrangement = Arrangement.spacedBy(6.dp)
                        ) {
                            // The items are keyed by pane name, like the compact list.
                            // SelectPaneItem is called with the entries and the pane state, and
                            // the result is invoked with this item scope and the index.
                            items(SettingsPane.entries.size, key = { SettingsPane.entries[it].name }) { index ->
                                SelectPaneItem(SettingsPane.entries, paneState)(this, index)
                            }
                        }
                    }
                }

                // weight(1f) gives the pane content whatever width the 246dp sidebar leaves, or
                // the whole row when there is no sidebar.
                LazyColumn(
                    modifier = Modifier.weight(1f).fillMaxHeight(),
                    contentPadding = PaddingValues(bottom = 36.dp),
                    verticalArrangement = Arrangement.spacedBy(14.dp)
                ) {
                    // paneSections emits the header and then the items of the current pane. Since
                    // it reads paneState.value, changing the pane rebuilds this list.
                    paneSections(compact, paneOpenState, paneState, controller, serverState, profileState, model, licenseState, updateState, settingsState, scope, exportPicker, importPicker, restoreDialogState, context)
                }
            }
        }
    }
}

// Settings sections: action buttons, current profile, licensing and update notices.
@Composable
fun ColumnScope.settingsActionButtons(controller: NavHostController, state: State<ServerProfileEntity?>) {
    FocusButton("Servidores") { controller.navigate("servers") }
    val server = state.value
    if (server != null) {
        FocusButton("Sincronizar agora") { controller.navigate(Routes.sync(server.id)) }
    }
    FocusButton("Perfis") { controller.navigate("profiles") }
}

/**
 * Not a composable itself: it adds one item to the lazy list. Without an active profile the panel
 * shows "Perfil padrão".
 */
fun LazyListScope.profileItem(state: State<UserProfileEntity?>) {
    item {
        SettingsPanel("Perfil atual") {
            val profile = state.value
            Text(profile?.name ?: "Perfil padrão", color = AppColors.textPrimary, style = MaterialTheme.typography.titleMedium)
            Text("Favoritos, histórico e continuar assistindo são separados por perfil.", color = AppColors.textSecondary)
        }
    }
}

/**
 * Adds a single license panel. TRIAL and ACTIVE get localized labels. Any other code shows its raw
 * enum name, so a new LicenseCode entry appears without a translation until a branch is added
 * here.
 */
fun LazyListScope.licenseItem(model: AppViewModel, state: State<LicenseSnapshot>) {
    item {
        SettingsPanel("Licenciamento do AldeTra") {
            val license = state.value
            Text(
                when (license.code) {
                    LicenseCode.TRIAL -> "Teste gratuito"
                    LicenseCode.ACTIVE -> "Licença ativa"
                    else -> license.code.name
                },
                color = AppColors.primary,
                style = MaterialTheme.typography.titleLarge,
            )
            // The activation code and the expiry are optional, and each block with its spacing is
            // drawn only when the value is present.
            val activationCode = state.value.activationCode
            if (activationCode != null) {
                Spacer(Modifier.height(8.dp))
                Text("Código do aparelho", color = AppColors.textSecondary)
                Text(activationCode, color = AppColors.textPrimary, style = MaterialTheme.typography.headlineSmall)
            }
            val expiresAtEpochMs = state.value.expiresAtEpochMs
            if (expiresAtEpochMs != null) {
                Spacer(Modifier.height(8.dp))
                // The expiry timestamp is in epoch milliseconds and is formatted by licenseDate.
                Text("Validade: ${licenseDate(expiresAtEpochMs)}", color = AppColors.textSecondary)
            }
            // fromCache marks a license state taken from a cached signed validation, and it is
            // shown with the warning color.
            if (state.value.fromCache) {
                Spacer(Modifier.height(6.dp))
                Text("Usando validação assinada em cache (grace period).", color = AppColors.warning)
            }
            Spacer(Modifier.height(12.dp))
            // refreshNow only asks the licensing service to check again. The new result reaches
            // this panel through the license flow collected in SettingsScreen.
            FocusButton("Verificar licença agora") {
                model.container.licensing.refreshNow()
            }
            Spacer(Modifier.height(8.dp))
            Text("A licença do aplicativo é independente das credenciais e do servidor Xtream.", color = AppColors.textSecondary)
        }
    }
}

/**
 * The toggle writes a copy of the current settings with only showOptionalUpdatesAutomatically
 * changed, so no other setting is touched.
 */
fun LazyListScope.optionalUpdatesItem(model: AppViewModel, state: State<TechnicalSettings>) {
    item {
        SettingsPanel("Avisos de atualização") {
            TvSettingToggle(
                "Mostrar atualizações opcionais automaticamente",
                "Quando desativado, o aviso sobreposto não abre sozinho. Atualizações obrigatórias continuam aparecendo e as opcionais podem ser consultadas aqui em Verificar agora.",
                state.value.showOptionalUpdatesAutomatically,
            ) { enabled -> model.updateSettings(state.value.copy(showOptionalUpdatesAutomatically = enabled)) }
        }
    }
}

/**
 * Hands the updates service from the container and the current UpdateState to
 * UpdateSettingsContent inside a standard panel.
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


/**
 * Three buttons each write one StartupDestination. The selected flag compares the current value,
 * so exactly one is highlighted as long as the setting holds one of these three. The row scrolls
 * horizontally so that all three stay reachable at narrow widths.
 */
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
        Row(
            Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            FocusButton(
                "Guia Início",
                {
                    // The copy is made from state.value at click time, so settings changed in the
                    // meantime are not overwritten.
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


/**
 * One button per QualityPreference entry, in enum declaration order, each labeled by summaryLabel.
 * The selected button is the one equal to the stored quality.
 */
@Composable
private fun LazyItemScope.QualitySettingsItem(
    model: AppViewModel,
    state: State<TechnicalSettings>,
) {
    SettingsPanel("Qualidade preferida") {
        LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            items(QualityPreference.entries) { quality ->
                // QualitySettingAction copies from state.value at click time, so every other
                // field keeps its current value.
                FocusButton(quality.summaryLabel(), remember(model, quality, state) { QualitySettingAction(model, quality, state) }, selected = state.value.quality == quality)
            }
        }
    }
}


/**
 * Wraps CodecSelectionRow in a panel titled "Codec preferido".
 */
@Composable
private fun LazyItemScope.CodecSettingsItem(
    model: AppViewModel,
    state: State<TechnicalSettings>,
) {
    SettingsPanel("Codec preferido") { CodecSelectionRow(model, state) }
}

/**
 * The when expression covers every entry of the enum, so adding a QualityPreference entry fails to
 * compile until it gets a label here.
 */
private fun QualityPreference.summaryLabel(): String = when (this) {
    QualityPreference.AUTO -> "Automática"
    QualityPreference.BEST -> "Melhor disponível"
    QualityPreference.UHD4K -> "Sempre 4K"
    QualityPreference.FHD -> "Sempre Full HD"
    QualityPreference.HD -> "Sempre HD"
    QualityPreference.SD -> "Sempre mais leve"
}

/**
 * One button per CodecPreference entry, labeled with the raw enum name. The row scrolls
 * horizontally so that every codec stays reachable.
 */
@Composable private fun ColumnScope.CodecSelectionRow(model: AppViewModel, state: State<TechnicalSettings>) {
    Row(
        Modifier
            .fillMaxWidth()
            .horizontalScroll(rememberScrollState()),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top
    ) {
        // Each codec gets its own remembered click lambda, keyed on the model, the State holder
        // and the codec. The lambda is rebuilt only if one of these changes, while the settings it
        // copies are read fresh on each click.
        CodecPreference.entries.forEach { codec ->
            val onCodecClick = remember(model, state, codec) {
                { model.updateSettings(state.value.copy(codec = codec)) }
            }
            FocusButton(
                codec.name,
                onCodecClick,
                selected = state.value.codec == codec
            )
        }
    }
}

/**
 * The toggles from here on follow one pattern: the checked value is read during composition, and
 * the remembered callback reads state.value again when called and writes a copy with one field
 * changed.
 */
@Composable private fun LazyItemScope.FallbackRegionalSetting(model: AppViewModel, state: State<TechnicalSettings>) {
    val checked = state.value.allowRegionalFallback
    val onFallbackChange = remember(model, state) {
        { value: Boolean -> model.updateSettings(state.value.copy(allowRegionalFallback = value)) }
    }
    TvSettingToggle("Fallback regional", "Se a sua região falhar, permite utilizar outra afiliada disponível.", checked, onCheckedChange = onFallbackChange)
}

/**
 * autoFailover is stored as a plain boolean, and the description text is the only place in this
 * file that tells the user what it does.
 */
@Composable private fun LazyItemScope.AutoFailoverSetting(model: AppViewModel, state: State<TechnicalSettings>) {
    val checked = state.value.autoFailover
    val onFailoverChange = remember(model, state) {
        { value: Boolean -> model.updateSettings(state.value.copy(autoFailover = value)) }
    }
    TvSettingToggle("Failover automático", "Troca de variante quando a transmissão realmente falha.", checked, onCheckedChange = onFailoverChange)
}

/**
 * The same toggle pattern, writing only autoUpgrade.
 */
@Composable private fun LazyItemScope.AutoUpgradeSetting(model: AppViewModel, state: State<TechnicalSettings>) {
    val checked = state.value.autoUpgrade
    val onUpgradeChange = remember(model, state) {
        { value: Boolean -> model.updateSettings(state.value.copy(autoUpgrade = value)) }
    }
    TvSettingToggle(
        "Retornar à qualidade superior",
        "Após estabilização e cooldown, tenta voltar à variante preferida.",
        checked,
        onCheckedChange = onUpgradeChange
    )
}

/**
 * The same toggle pattern, writing only manualQualityCanDowngrade.
 */
@Composable private fun LazyItemScope.ManualQualityDowngradeSetting(model: AppViewModel, state: State<TechnicalSettings>) {
    val checked = state.value.manualQualityCanDowngrade
    val onManualQualityChange = remember(model, state) {
        { value: Boolean -> model.updateSettings(state.value.copy(manualQualityCanDowngrade = value)) }
    }
    TvSettingToggle(
        "Reduzir qualidade em seleção manual",
        "Permite fallback para resolução inferior se a variante escolhida falhar.",
        checked,
        onCheckedChange = onManualQualityChange
    )
}

/**
 * The same toggle pattern, writing only circularZapping.
 */
@Composable private fun LazyItemScope.CircularZappingSetting(model: AppViewModel, state: State<TechnicalSettings>) {
    val checked = state.value.circularZapping
    val onCircularZappingChange = remember(model, state) {
        { value: Boolean -> model.updateSettings(state.value.copy(circularZapping = value)) }
    }
    TvSettingToggle(
        "Zapping circular",
        "Ao chegar no último canal, continua novamente pelo primeiro.",
        checked,
        onCheckedChange = onCircularZappingChange
    )
}

/**
 * The same toggle pattern, writing only showQuality; a null subtitle is passed, so this toggle has
 * no description.
 */
@Composable private fun LazyItemScope.ShowQualitySetting(model: AppViewModel, state: State<TechnicalSettings>) {
    val checked = state.value.showQuality
    val onQualityOverlayChange = remember(model, state) {
        { value: Boolean -> model.updateSettings(state.value.copy(showQuality = value)) }
    }
    TvSettingToggle("Mostrar qualidade no overlay", null, checked, onCheckedChange = onQualityOverlayChange)
}

/**
 * settingsFromState is read twice: once during composition for the checked value, and once inside
 * onChange for the copy. The copy therefore starts from the settings as they are at the moment of
 * the click.
 */
@Composable
private fun LazyItemScope.autoplayNextEpisodeItem(
    vm: AppViewModel,
    settingsState: State<TechnicalSettings>
) {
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

/**
 * Takes a non-null server, because paneSections adds this item only while a server is selected. A
 * null preferredRegion is shown as "Automático" and highlights the first button.
 */
@Composable
private fun LazyItemScope.generalRegionItem(
    activeServer: ServerProfileEntity,
    scope: CoroutineScope,
    vm: AppViewModel
) {
            SettingsPanel("Região geral") {
                Text(
                    "Prioriza afiliadas do estado escolhido. A configuração pode ser sobrescrita por canal.",
                    color = AppColors.textSecondary
                )
                Spacer(Modifier.height(8.dp))
                Text(
                    "Selecionado: ${activeServer.preferredRegion ?: "Automático"}",
                    color = AppColors.primary,
                    style = MaterialTheme.typography.titleMedium
                )
                Spacer(Modifier.height(10.dp))
                LazyRow(horizontalArrangement = Arrangement.spacedBy(7.dp)) {
                    item {
                        FocusButton(
                            text = "Automático",
                            primary = activeServer.preferredRegion == null,
                            onClick = {
                                scope.launch {
                                    // This suspend call runs in the caller's scope rather than in
                                    // the click callback. The highlight moves only once a server
                                    // with the new region is passed back in.
                                    ServerRegionResetTask(
                                        vm, activeServer
                                    )()
                                }
                            }
                        )
                    }
                    // One button per state code in BrazilianStates.codes. The highlight is plain
                    // string equality with the server's preferredRegion, so it moves only after a
                    // server carrying the new region is passed back in.
                    items(BrazilianStates.codes) { state ->
                        FocusButton(
                            text = state,
                            scaleOnFocus = false,
                            primary = activeServer.preferredRegion == state,
                            onClick = {
                                scope.launch {
                                    // setRegion is launched in the caller's scope with the server
                                    // id and the code; the clicked code becomes the server's new
                                    // preferred region.
                                    vm.setRegion(
                                        activeServer.id,
                                        state
                                    )
                                }
                            }
                        )
                    }
                }
            }
}

/**
 * Two navigation shortcuts. "Mapeamentos" uses the same route as the button of the same name in
 * DiagnosticsItem.
 */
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

/**
 * Wraps ImportExportContent in the backup panel and passes on the launchers, the profile state and
 * the restore dialog flag unchanged.
 */
@Composable
private fun LazyItemScope.backupRestoreItem(
    exportLauncher: ManagedActivityResultLauncher<String, Uri?>,
    importLauncher: ManagedActivityResultLauncher<Array<String>, Uri?>,
    profileState: State<UserProfileEntity?>,
    restoreDialogState: MutableState<Boolean>
) {
            SettingsPanel("Backup e restauração") {
                ImportExportContent(exportLauncher, importLauncher, profileState, restoreDialogState)
            }
}

/**
 * Plain reader of the State, used so the displayed value and the callback's copy go through the
 * same call.
 */
private fun settingsFromState(settingsState: State<TechnicalSettings>): TechnicalSettings =
    settingsState.value

// Settings screen sections: the import/export content, the parental control entry
// and the diagnostics entry.

@Composable private fun ColumnScope.ImportExportContent(
    exportPicker: ManagedActivityResultLauncher<String, Uri?>,
    importPicker: ManagedActivityResultLauncher<Array<String>, Uri?>,
    profileState: State<UserProfileEntity?>,
    showRestoreDialog: MutableState<Boolean>,
) {
    // All three buttons need an active profile, because export, import and reset all act on that
    // profile's id.
    SettingsActionRow {
        FocusButton(
            text = "Exportar",
            onClick = { exportPicker.launch("aldetra-customizacoes.json") },
            enabled = profileState.value != null,
        )
        FocusButton(
            text = "Importar",
            onClick = { importPicker.launch(arrayOf("application/json", "text/plain")) },
            enabled = profileState.value != null,
        )
        FocusButton(
            text = "Restaurar ajustes",
            onClick = { showRestoreDialog.value = true },
            enabled = profileState.value != null,
        )
    }
    Spacer(Modifier.height(8.dp))
    Text("Credenciais Xtream não são exportadas por padrão.", color = AppColors.textSecondary)
}

/**
 * hasPin() is a plain call, read when this item composes, and it sets both the label and its
 * color. The button leads to the adult-content screen, where the PIN is set.
 */
@Composable private fun LazyItemScope.ParentalControlItem(model: AppViewModel, controller: NavHostController) {
    SettingsPanel("Controle parental") {
        Text(
            if (model.container.pinManager.hasPin()) "PIN configurado" else "PIN ainda não configurado",
            color = if (model.container.pinManager.hasPin()) AppColors.success else AppColors.warning,
            style = MaterialTheme.typography.titleMedium,
        )
        Spacer(Modifier.height(8.dp))
        Text(
            "Defina o PIN e escolha quais categorias ou canais exigirão desbloqueio para assistir.",
            color = AppColors.textSecondary,
        )
        Spacer(Modifier.height(12.dp))
        FocusButton("Configurar conteúdos adultos", { controller.navigate("adult-content") })
    }
}

/**
 * Three buttons that only navigate; each route is a fixed string.
 */
@Composable private fun LazyItemScope.DiagnosticsItem(controller: NavHostController) {
    SettingsPanel("Diagnóstico") {
        SettingsActionRow {
            FocusButton("Servidor", { controller.navigate("diagnostics") })
            FocusButton("EPG", { controller.navigate("epg-diagnostics") })
            FocusButton("Mapeamentos", { controller.navigate("mapping-diagnostics") })
        }
    }
}

/**
 * Two maintenance actions. Clearing the EPG needs the selected server and runs as a coroutine
 * task. Clearing the image cache deletes the image_cache folder under the app's cache directory
 * directly in the click callback.
 */
@Composable
private fun LazyItemScope.TemporaryDataItem(context: Context, serverState: State<ServerProfileEntity?>, scope: CoroutineScope, model: AppViewModel) {
    SettingsPanel("Dados temporários") {
        SettingsActionRow {
            // also runs the block only for a non-null server, so "Limpar EPG" is hidden when no
            // server is active.
            selectedServer(serverState)?.also { server ->
                val clearEpg = remember(scope, model, server) { { scope.launch { ClearEpgTask(model, server)() }; Unit } }
                // The remembered lambda ends in Unit, so its type is () -> Unit rather than a
                // lambda returning the Job from launch.
                FocusButton("Limpar EPG", clearEpg)
            }
            // runCatching keeps an exception from deleteRecursively out of the click handler, and
            // the toast follows right after the delete call.
            val clearImageCache = remember(this, context) {
                {
                    runCatching { context.cacheDir.resolve("image_cache").deleteRecursively() }
                    Toast.makeText(context, "Cache de imagens limpo", Toast.LENGTH_SHORT).show()
                }
            }
            FocusButton("Limpar cache de imagens", clearImageCache)
        }
        Spacer(Modifier.height(8.dp))
        Text(
            "Favoritos, histórico e personalizações não são removidos por estas ações.",
            color = AppColors.textSecondary,
        )
    }
}
/**
 * Order matters here: the dialog is hidden first, then the reset is launched only if a profile is
 * selected at that moment. With no profile the dialog still closes and nothing is reset. The
 * trailing Unit fixes the lambda type to () -> Unit.
 */
@Composable
private fun RestoreButton(userState: State<UserProfileEntity?>, scope: CoroutineScope, model: AppViewModel, dialogVisible: MutableState<Boolean>) {
    val restore = remember(userState, scope, model) {
        {
            setDialogVisible(dialogVisible, false)
            selectedUser(userState)?.let { user -> scope.launch { resetCustomizations(model, user) } }
            Unit
        }
    }
    FocusButton(label = "Restaurar", action = restore)
}

/**
 * Cancel only hides the dialog; the remembered lambda has no keys because it captures just the
 * flag holder.
 */
@Composable
private fun CancelButton(dialogVisible: MutableState<Boolean>) {
    val cancel = remember { { setDialogVisible(dialogVisible, false); Unit } }
    FocusButton(label = "Cancelar", action = cancel)
}

/**
 * Formats with a 24-hour, minute-precision pattern in the pt-BR locale and the device's default
 * time zone. A new SimpleDateFormat per call means no formatter instance is shared between
 * threads.
 */
private fun licenseDate(ms: Long): String =
    SimpleDateFormat("dd/MM/yyyy HH:mm", Locale("pt", "BR")).format(Date(ms))

/**
 * The shared frame of every settings section: a full-width TvPanel, the title, a 12dp gap, then
 * the section's own content in a column scope.
 */
@Composable
private fun SettingsPanel(title: String, content: @Composable ColumnScope.() -> Unit) {
    TvPanel(Modifier.fillMaxWidth()) {
        Text(title, color = AppColors.textPrimary, style = MaterialTheme.typography.titleLarge)
        Spacer(Modifier.height(12.dp))
        content()
    }
}

/**
 * Small accessors like this one and the two below only read or write a State's value.
 */
private fun setDialogVisible(state: MutableState<Boolean>, visible: Boolean) {
    state.value = visible
}

private fun selectedUser(state: State<UserProfileEntity?>): UserProfileEntity? = state.value

private fun selectedServer(state: State<ServerProfileEntity?>): ServerProfileEntity? = state.value

/**
 * A full-width pane button, used in the compact list; the selected flag highlights the current
 * pane.
 */
@Composable
private fun SettingsPaneItem(pane: SettingsPane, selected: Boolean, onSelect: () -> Unit) {
    FocusButton(text = pane.label, onClick = onSelect, modifier = Modifier.fillMaxWidth(), selected = selected)
}

/**
 * Despite the name, the children are stacked vertically, with 8dp between them.
 */
@Composable
private fun SettingsActionRow(content: @Composable ColumnScope.() -> Unit) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp), content = content)
}

/**
 * Lists the profiles in a horizontal row and offers a form for a new one. Name and child flag live
 * only in this composition, so leaving the screen discards a half-filled form.
 */
@Composable
fun ProfilesScreen(vm: AppViewModel, nav: NavHostController) {
    // profiles is unwrapped with by, while activeProfile is kept as a State so the item builder
    // can read the current active profile itself.
    val profiles by vm.profiles.collectAsStateWithLifecycle()
    val activeProfile = vm.activeProfile.collectAsStateWithLifecycle()
    var profileName by remember { mutableStateOf("") }
    var isChild by remember { mutableStateOf(false) }
    val mainFocus = remember { FocusRequester() }
    val pinFocus = remember { FocusRequester() }
    val saveFocus = remember { FocusRequester() }

    Column(Modifier.fillMaxSize().padding(horizontal = 32.dp, vertical = 26.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            TvPageHeader(
                title = "Perfis e controle parental",
                subtitle = "Favoritos, hist\u00f3rico e continuar assistindo permanecem separados por perfil.",
            )
            Spacer(Modifier.weight(1f))
            FocusButton("Voltar", { nav.popBackStack() })
        }
        Spacer(Modifier.height(18.dp))
        LazyRow(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            // Profile ids are the keys, so rows keep their identity when the list changes order.
            // ProfilesScreenItemContent builds each item from the list, the view model and the
            // active profile.
            items(profiles.size, key = { profiles[it].id }) { index ->
                ProfilesScreenItemContent(profiles, vm, activeProfile)(this, index)
            }
        }
        Spacer(Modifier.height(22.dp))
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(16.dp),
            verticalAlignment = Alignment.Top,
        ) {
            TvPanel(Modifier.weight(1f)) {
                Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                    Text("Criar perfil", color = AppColors.textPrimary, style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
                    OutlinedTextField(
                        profileName,
                        { profileName = it },
                        label = { Text("Nome") },
                        singleLine = true,
                        modifier = Modifier.fillMaxWidth().focusRequester(mainFocus),
                        colors = OutlinedTextFieldDefaults.colors(focusedTextColor = AppColors.textPrimary, unfocusedTextColor = AppColors.textPrimary),
                    )
                    Row(
                        Modifier.fillMaxWidth(),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.SpaceBetween,
                    ) {
                        Column(Modifier.weight(1f)) {
                            Text("Controle parental", color = AppColors.textPrimary, fontWeight = FontWeight.SemiBold)
                            Text("Oculta conteúdo marcado como adulto.", color = AppColors.textSecondary, style = MaterialTheme.typography.bodySmall)
                        }
                        // The button only flips the local isChild flag; its label shows the
                        // current value ("Ligado" or "Desligado").
                        FocusButton(
                            modifier = Modifier.focusRequester(pinFocus),
                            text = if (isChild) "Ligado" else "Desligado",
                            icon = "\u26BF",
                            onClick = { isChild = !isChild },
                        )
                    }
                    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                        // Saving trims the name, and a blank name creates nothing. The form is
                        // cleared in both cases, so pressing save with spaces only just resets the
                        // fields.
                        FocusButton(
                            modifier = Modifier.focusRequester(saveFocus),
                            text = "Salvar perfil",
                            icon = "+",
                            onClick = {
                                if (profileName.isNotBlank()) vm.createProfile(profileName.trim(), isChild)
                                profileName = ""
                                isChild = false
                            },
                        )
                    }
                }
            }
            TvPanel(Modifier.weight(1f)) {
                // Navigates to Routes.Home without popping this screen.
                FocusButton("Abrir navegação", { nav.navigate(Routes.Home) }, primary = false)
            }
        }
    }
}

/**
 * A compact profile form: the create button is disabled while the name is blank, and the fields
 * reset only after a profile is actually created. The focus properties make up and down move along
 * name field, toggle and button.
 */
@Composable
private fun ProfilesScreenContent(
    model: AppViewModel,
    controller: NavHostController,
) {

    val name = remember { mutableStateOf("") }

    val child = remember { mutableStateOf(false) }

    val toggleFocus = remember { FocusRequester() }

    val nameFocus = remember { FocusRequester() }
    val createButtonFocus = remember { FocusRequester() }

    Text("Novo perfil", style = MaterialTheme.typography.titleLarge, color = AppColors.textPrimary)

    Spacer(Modifier.height(12.dp))

    // Moving next from the name field goes to the toggle, not to the button.
    TvTextField(name.value, { name.value = it }, "Nome", focusRequester = nameFocus, nextFocusRequester = toggleFocus, modifier = Modifier.fillMaxWidth())

    Spacer(Modifier.height(10.dp))

    TvSettingToggle(
        "Perfil infantil",
        "Identifica o perfil como infantil; os bloqueios continuam sob seu controle.",
        child.value,
        modifier = Modifier
            .focusRequester(toggleFocus)
            .focusProperties {
                // Vertical focus chain: name field -> toggle -> create button
                up = nameFocus
                down = createButtonFocus
            },
    ) {
        child.value = it
    }

    Spacer(Modifier.height(12.dp))

    FocusButton(
        "Criar perfil",
        {
            if (name.value.isNotBlank()) {
                model.createProfile(name.value.trim(), child.value)
                name.value = ""
                child.value = false
            }
        },
        modifier = Modifier
            .focusRequester(createButtonFocus)
            .focusProperties {
                up = toggleFocus
            },
        enabled = name.value.isNotBlank(),
    )
}

/**
 * A short parental summary: whether a PIN exists, read by calling hasPin() during composition, and
 * a button that leads to the adult-content screen.
 */
@Composable
private fun ParentalScreen(
    model: AppViewModel,
    controller: NavHostController,
) {

    Text("Controle parental", style = MaterialTheme.typography.titleLarge, color = AppColors.textPrimary)

    Spacer(Modifier.height(12.dp))

    Text(if (model.container.pinManager.hasPin()) "PIN configurado" else "PIN não configurado", color = if (model.container.pinManager.hasPin()) AppColors.success else AppColors.warning)

    Text("PIN, categorias bloqueadas e canais individuais são configurados em Conteúdos adultos.", color = AppColors.textSecondary, modifier = Modifier.padding(top = 6.dp))

    Spacer(Modifier.height(12.dp))

    FocusButton("Configurar conteúdos adultos", { controller.navigate("adult-content") })
}

// Adult-content settings: collects the profile, server, category and customization state from the
// view model, derives the filtered lists and the parental PIN state, and lays out the header,
// back button and settings list.
@Composable
fun AdultContentScreen(vm: AppViewModel, nav: NavHostController) {
    val profileState = vm.activeProfile.collectAsStateWithLifecycle()
    val serverState = vm.activeServer.collectAsStateWithLifecycle()
    val profile by profileState
    val activeServer by serverState
    val liveCategories by vm.liveCategories.collectAsStateWithLifecycle()
    val customCategories by vm.customCategories.collectAsStateWithLifecycle()
    val liveChannels by vm.live.collectAsStateWithLifecycle()
    
    // The flow is rebuilt only when the server id changes, not on every recomposition. Without a
    // server, flowOf(emptyList()) gives an empty list instead of a null flow.
    val movieCatsFlow = remember(activeServer?.id) { activeServer?.let { vm.container.library.movieCategories(it.id) } ?: flowOf(emptyList()) }
    val seriesCatsFlow = remember(activeServer?.id) { activeServer?.let { vm.container.library.seriesCategories(it.id) } ?: flowOf(emptyList()) }
    // collectAsState starts with an empty list, so the category sections are empty until the
    // library emits.
    val serverMovieCats by movieCatsFlow.collectAsState(initial = emptyList())
    val serverSeriesCats by seriesCatsFlow.collectAsState(initial = emptyList())
    // Drop the catch-all "all" categories from the selectable lists
    val vodCats = remember(serverMovieCats) { serverMovieCats.filter { it.name.trim().lowercase() !in setOf("todos", "todas", "all", "all movies", "todos os filmes") } }
    // Names are trimmed and lower-cased before the check, so " Todas as Séries" is dropped; the
    // set lists the spelling without the accent as well.
    val seriesCats = remember(serverSeriesCats) { serverSeriesCats.filter { it.name.trim().lowercase() !in setOf("todos", "todas", "all", "all series", "todas as séries", "todas as series") } }

    val customizations by vm.channelCustomizations.collectAsStateWithLifecycle()
    val pinManager = vm.container.pinManager
    val context = LocalContext.current
    val settings = vm.technical.collectAsStateWithLifecycle()
    val sessionUnlocks by vm.parentalSessionUnlocks.collectAsStateWithLifecycle()
    // The key has the form "<profileId>:PARENTAL_ADMIN", with "default" when there is no profile.
    // parentalBlockRowContent unlocks the session with the same format.
    val accessKey = remember(profile?.id) { "${profile?.id ?: "default"}:PARENTAL_ADMIN" }
    // Membership of this key in the session unlock set lets the block rows skip the PIN prompt for
    // the rest of the session.
    val unlockedCurrentSession = accessKey in sessionUnlocks
    // Seeded once from the PIN manager. After that only saveNewPin and the remove action in
    // pinFields change it.
    val hasPin = remember { mutableStateOf(pinManager.hasPin()) }
    val pin = remember { mutableStateOf("") }
    val confirmPin = remember { mutableStateOf("") }
    val searchQuery = remember { mutableStateOf("") }

    // Channel customizations keyed by logicalChannelId, which the filter below matches against
    // each channel's id.
    val customizationsMap = remember(customizations) { customizations.associateBy { it.logicalChannelId } }
    
    // A blank query keeps every channel. Otherwise a channel matches on its custom name or its
    // original name, ignoring case. For example, the query "news" matches a channel renamed
    // "Newsroom" even when its displayName does not contain "news".
    val filteredChannels = remember(liveChannels, searchQuery.value, customizationsMap) {
        val q = searchQuery.value.trim()
        if (q.isBlank()) liveChannels
        else liveChannels.filter {
            val display = customizationsMap[it.id]?.customName ?: it.displayName
            display.contains(q, ignoreCase = true) || it.displayName.contains(q, ignoreCase = true)
        }
    }

    Column(Modifier.fillMaxSize().padding(horizontal = 30.dp, vertical = 24.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            TvPageHeader("Conteúdos adultos", "Defina o PIN e escolha categorias de TV, filmes e séries que exigirão desbloqueio.")
            Spacer(Modifier.weight(1f))
            FocusButton("Voltar", { nav.popBackStack() })
        }
        Spacer(Modifier.height(16.dp))
        
        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(bottom = 30.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            // The LazyColumn's own scope is passed as the last argument, and buildSettingsList
            // adds all its items to it.
            buildSettingsList(vodCats, seriesCats, filteredChannels, hasPin, pin, confirmPin, pinManager, context, vm, settings, unlockedCurrentSession, customCategories, accessKey, profileState, liveCategories, serverState, searchQuery, customizationsMap, this)
        }
    }
}

private fun setParentalEnabled(state: MutableState<Boolean>, enabled: Boolean) {
    state.value = enabled
}

private fun isParentalEnabled(state: MutableState<Boolean>): Boolean = state.value

private fun newPinValue(state: MutableState<String>): String = state.value

private fun confirmPinValue(state: MutableState<String>): String = state.value

private fun currentPinValue(state: MutableState<String>): String = state.value

/**
 * Validates, then stores the PIN. The PIN must have 4 to 8 characters, all digits, and equal the
 * confirmation. "123" fails on length and "1234" against "1243" fails on mismatch, and both end in
 * one long toast. On success the fields are cleared, the PIN flag is set, and session unlocks are
 * dropped so the next unlock asks for the new PIN.
 */
private fun saveNewPin(
    context: Context,
    newPin: MutableState<String>,
    confirmPin: MutableState<String>,
    pinManager: PinManager,
    viewModel: AppViewModel,
    parentalEnabled: MutableState<Boolean>,
) {
    val pin = newPinValue(newPin)
    if (pin.length !in 4..8 || pin.any { !it.isDigit() } || pin != confirmPinValue(confirmPin)) {
        Toast.makeText(context, "Os PINs devem ser iguais e ter de 4 a 8 dígitos", Toast.LENGTH_LONG).show()
        return
    }
    // Failures from setPin are caught here and reported with the exception message, or "erro de
    // segurança" when the message is null.
    runCatching { pinManager.setPin(pin) }
        .onSuccess {
            setNewPinValue(newPin, "")
            setConfirmPinValue(confirmPin, "")
            setParentalEnabled(parentalEnabled, true)
            // Clearing the unlocks removes any "…:PARENTAL_ADMIN" key added by an earlier session
            // authorization.
            viewModel.clearParentalSessionUnlocks()
            Toast.makeText(context, "PIN parental salvo", Toast.LENGTH_SHORT).show()
        }
        .onFailure { error ->
            Toast.makeText(
                context,
                "Não foi possível salvar o PIN neste dispositivo: ${error.message ?: "erro de segurança"}",
                Toast.LENGTH_LONG,
            ).show()
        }
}

private fun setNewPinValue(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setConfirmPinValue(state: MutableState<String>, value: String) {
    state.value = value
}

/**
 * Pops one entry off the navigation back stack.
 */
private fun navigateBackAction(navController: NavHostController) {
    navController.popBackStack()
}

// The adult-content list: PIN, how blocked content shows, then one block row per category and
// channel, each row keyed by its kind and id.
private fun buildSettingsList(
    vodCategories: List<VodCategoryEntity>,
    seriesCategories: List<SeriesCategoryEntity>,
    channels: List<CanonicalChannelEntity>,
    hasPin: MutableState<Boolean>,
    newPin: MutableState<String>,
    confirmPin: MutableState<String>,
    pinManager: PinManager,
    context: Context,
    viewModel: AppViewModel,
    settings: State<TechnicalSettings>,
    sessionUnlocked: Boolean,
    customCategories: List<CustomCategoryEntity>,
    sessionKey: String,
    profile: State<UserProfileEntity?>,
    liveCategories: List<RawLiveCategoryEntity>,
    server: State<ServerProfileEntity?>,
    channelFilter: MutableState<String>,
    customById: Map<String, ChannelCustomizationEntity>,
    list: LazyListScope,
) = with(list) {
    // The PIN form comes first. pinFields edits the same hasPin holder that the warning below and
    // every block row read.
    item { SettingsPanel("PIN parental") { pinFields(hasPin, newPin, confirmPin, pinManager, context, viewModel) } }
    // The display options for protected content, including the session note when this session is
    // already authorized.
    item { pinItem(viewModel, settings, sessionUnlocked) }
    // The warning item is added only while no PIN exists. Because hasPin is read while the list is
    // built, setting a PIN removes it on the next rebuild.
    if (!hasPin.value) item(content = SettingsScreensLambdas.pinWarningItem)
    item(content = SettingsScreensLambdas.liveCategoriesItem)
    // Rows are keyed through categoryKey, which gives each kind its own prefix. The server,
    // profile and PIN states are handed to each row as holders, so each row reads them itself.
    items(liveCategories.size, key = { categoryKey(liveCategories[it]) }) { index ->
        AdultContentLiveCategoryItem(liveCategories, viewModel, sessionUnlocked, sessionKey, server, profile, hasPin)(this, index)
    }
    item(content = SettingsScreensLambdas.moviesCategoriesItem)
    items(vodCategories.size, key = { categoryKey(vodCategories[it]) }) { index ->
        AdultContentVodCategoryItem(vodCategories, viewModel, sessionUnlocked, sessionKey, server, profile, hasPin)(this, index)
    }
    item(content = SettingsScreensLambdas.seriesCategoriesItem)
    items(seriesCategories.size, key = { categoryKey(seriesCategories[it]) }) { index ->
        AdultContentSeriesCategoryItem(seriesCategories, viewModel, sessionUnlocked, sessionKey, server, profile, hasPin)(this, index)
    }
    item(content = SettingsScreensLambdas.customCategoriesItem)
    // Custom categories belong to the profile rather than to a server, so their rows are built
    // without the server state.
    items(customCategories.size, key = { categoryKey(customCategories[it]) }) { index ->
        AdultContentCustomCategoryItem(customCategories, viewModel, sessionUnlocked, sessionKey, profile, hasPin)(this, index)
    }
    // The filter field sits above the channel rows. The channels passed in have already been
    // filtered by AdultContentScreen, so the count it shows is the filtered one.
    item { ChannelFilterSection(channels, channelFilter) }
    items(channels.size, key = { channelKey(channels[it]) }) { index ->
        AdultContentChannelItem(channels, customById, viewModel, sessionUnlocked, sessionKey, profile, hasPin)(this, index)
    }
}

// The adult-content list of the first design: a "PIN parental" form, then one panel per category
// and channel with its block state and a button that toggles it. AdultContentScreen uses
// buildSettingsList.
private fun LazyListScope.adultContentItems(
    customCategoriesState: State<List<CustomCategoryEntity>>,
    rawLiveCategoriesState: State<List<RawLiveCategoryEntity>>,
    vodCategories: List<VodCategoryEntity>,
    seriesCategories: List<SeriesCategoryEntity>,
    channels: List<CanonicalChannelEntity>,
    channelNames: Map<String, String>,
    parentalEnabled: MutableState<Boolean>,
    newPin: MutableState<String>,
    confirmPin: MutableState<String>,
    pinManager: PinManager,
    context: Context,
    viewModel: AppViewModel,
    settings: State<TechnicalSettings>,
    sessionUnlocked: Boolean,
    channelFilter: MutableState<String>,
) {
    item {
        SettingsPanel("PIN parental") {
            // These fields take any text; saveNewPin rejects non-digits, wrong lengths and
            // mismatches when the button is pressed.
            OutlinedTextField(value = newPinValue(newPin), onValueChange = { value -> setNewPinValue(newPin, value) }, label = { Text("Novo PIN") }, modifier = Modifier.padding(top = 8.dp))
            OutlinedTextField(value = confirmPinValue(confirmPin), onValueChange = { value -> setConfirmPinValue(confirmPin, value) }, label = { Text("Confirmar PIN") }, modifier = Modifier.padding(top = 2.dp))
            Button(onClick = { saveNewPin(context, newPin, confirmPin, pinManager, viewModel, parentalEnabled) }, modifier = Modifier.padding(top = 10.dp)) { Text("Salvar PIN") }
        }
    }
    item { pinItem(viewModel, settings, sessionUnlocked) }
    item {
        ParentalInfoPanel(
            title = "Categorias",
            body = "Marque as categorias que devem ficar atrás do PIN parental.",
        )
    }
    // Shown only while no parental PIN is active
    if (!isParentalEnabled(parentalEnabled)) item {
        ParentalInfoPanel(
            title = "PIN não configurado",
            body = "Defina um PIN parental para que o conteúdo +18 fique bloqueado.",
        )
    }
    val customCategories = customCategoriesState.value
    items(customCategories.size, key = { index -> categoryKey(customCategories[index]) }) { index ->
        val category = customCategories[index]
        SettingsPanel("Categoria: ${category.name}") {
            // The block state is read from the view model's blockedCustomCategories value while
            // the item composes, and the button toggles it through toggleAdultBlock with type
            // CUSTOM_CATEGORY.
            Text(if (category.id in viewModel.blockedCustomCategories.value) "Marcada como +18 / atrás do PIN parental." else "Categoria visível normalmente.", color = AppColors.textPrimary)
            Button(
                onClick = { toggleAdultBlock(viewModel, "CUSTOM_CATEGORY", category.id) },
                modifier = Modifier.padding(top = 8.dp),
            ) { Text("Tornar visível") }
        }
    }
    val rawLiveCategories = rawLiveCategoriesState.value
    items(rawLiveCategories.size, key = { index -> categoryKey(rawLiveCategories[index]) }) { index ->
        val category = rawLiveCategories[index]
        SettingsPanel("Categoria ao vivo: ${category.name}") {
            // Live, VOD and series categories are identified by "serverId:categoryId", so the same
            // category id on two servers gives two separate entries.
            Text(if ("${category.serverId}:${category.categoryId}" in viewModel.blockedLiveCategories.value) "Marcada como +18 / atrás do PIN parental." else "Categoria visível normalmente.", color = AppColors.textPrimary)
            Button(
                onClick = { toggleAdultBlock(viewModel, "LIVE_CATEGORY", "${category.serverId}:${category.categoryId}") },
                modifier = Modifier.padding(top = 8.dp),
            ) { Text("Tornar visível") }
        }
    }
    item {
        ParentalInfoPanel(
            title = "Conteúdo +18",
            body = "Ao marcar uma categoria, ela some da navegação principal e os itens passam a ficar atrás do PIN parental. As mesmas configurações continuam disponíveis em TV ao Vivo, Filmes, Séries e Favoritos.",
        )
    }
    items(vodCategories.size, key = { index -> categoryKey(vodCategories[index]) }) { index ->
        val category = vodCategories[index]
        SettingsPanel("${category.name}") {
            Text(if ("${category.serverId}:${category.categoryId}" in viewModel.blockedVodCategories.value) "Marcada como +18 / atrás do PIN parental." else "Categoria visível normalmente.", color = AppColors.textPrimary)
            Button(
                onClick = { toggleAdultBlock(viewModel, "VOD_CATEGORY", "${category.serverId}:${category.categoryId}") },
                modifier = Modifier.padding(top = 8.dp),
            ) { Text("Tornar visível") }
        }
    }
    item {
        ParentalInfoPanel(
            title = "Séries",
            body = "Ao marcar uma categoria, ela some da navegação principal e a série fica atrás do PIN parental. Você pode alternar pelo PIN ou pelo desbloqueio de sessão.",
        )
    }
    items(seriesCategories.size, key = { index -> categoryKey(seriesCategories[index]) }) { index ->
        val category = seriesCategories[index]
        SettingsPanel("${category.name}") {
            Text(if ("${category.serverId}:${category.categoryId}" in viewModel.blockedSeriesCategories.value) "Marcada como +18 / atrás do PIN parental." else "Categoria visível normalmente.", color = AppColors.textPrimary)
            Button(
                onClick = { toggleAdultBlock(viewModel, "SERIES_CATEGORY", "${category.serverId}:${category.categoryId}") },
                modifier = Modifier.padding(top = 8.dp),
            ) { Text("Tornar visível") }
        }
    }
    item { ChannelFilterSection(channels, channelFilter) }
    items(channels.size, key = { index -> channelKey(channels[index]) }) { index ->
        val channel = channels[index]
        SettingsPanel("${channel.displayName}") {
            // The preferred sources are looked up by canonicalKey, and "automática" is shown when
            // the map has no entry.
            Text("id global ${channel.canonicalKey}. Fontes preferenciais: ${channelNames[channel.canonicalKey] ?: "automática"}", color = AppColors.textPrimary)
            Button(
                onClick = { toggleAdultBlock(viewModel, "LIVE", channel.id) },
                modifier = Modifier.padding(top = 8.dp),
            ) { Text("Tornar visível") }
        }
    }
}

/**
 * An information-only panel: the title plus the body in the secondary text color.
 */
@Composable
private fun ParentalInfoPanel(title: String, body: String) {
    SettingsPanel(title) { Text(body, color = AppColors.textSecondary) }
}

// Blocks or unblocks one item for the active profile, as ParentalBlockToggle does.
private fun toggleAdultBlock(viewModel: AppViewModel, type: String, itemId: String) {
    // Without an active profile the call returns at once and nothing changes.
    val profileId = viewModel.activeProfile.value?.id ?: return
    // viewModelScope outlives this screen's composition, so a toggle already started still
    // completes after the user navigates away.
    viewModel.viewModelScope.launch { viewModel.container.library.toggleBlocked(profileId, type, itemId) }
}

/**
 * The toggle writes hideBlockedContent and nothing else. The green note appears only while the
 * current session is authorized.
 */
@Composable
private fun ColumnScope.HiddenContentSection(
    model: AppViewModel,
    settings: State<TechnicalSettings>,
    sessionUnlocked: Boolean
) {
    // s supplies the displayed value, while the callback reads settings.value again so it copies
    // the settings as they are at click time.
    val s = settings.value
    TvSettingToggle(
        title = "Ocultar conteúdos bloqueados",
        description = "Quando ativado, categorias e itens bloqueados deixam de aparecer nas listas. O bloqueio continua ativo mesmo quando oculto.",
        checked = s.hideBlockedContent,
        onCheckedChange = { model.updateSettings(settings.value.copy(hideBlockedContent = it)) }
    )

    if (sessionUnlocked) {
        Text(
            "Sessão de configuração autorizada: novos bloqueios/desbloqueios não pedirão o PIN novamente até o app ser encerrado ou o PIN ser alterado.",
            color = AppColors.success,
            style = MaterialTheme.typography.bodySmall
        )
    }
}

// Stable item keys for the lazy lists of blockable categories and channels.
private fun categoryKey(cat: CustomCategoryEntity) = "custom:${cat.id}"

/**
 * The prefixes keep keys of different kinds apart inside one LazyColumn: a custom category "5"
 * gives "custom:5" and a live category "5" gives "server:5".
 */
private fun categoryKey(cat: RawLiveCategoryEntity) = "server:${cat.categoryId}"

private fun categoryKey(cat: VodCategoryEntity) = "vodcat:${cat.categoryId}"

private fun categoryKey(cat: SeriesCategoryEntity) = "seriescat:${cat.categoryId}"

private fun channelKey(ch: CanonicalChannelEntity) = "channel:${ch.id}"

/**
 * A section header, the name filter and the count of channels in the list it receives. Typing
 * writes into the shared filter state that AdultContentScreen uses to filter.
 */
@Composable
private fun LazyItemScope.ChannelFilterSection(
    channels: List<CanonicalChannelEntity>,
    blockedChannelFilter: MutableState<String>
) {
    SectionTitle("TV ao vivo — canais individuais")
    var filter by blockedChannelFilter
    TvTextField(
        value = filter,
        onValueChange = { filter = it },
        label = "Filtrar pelo nome do canal",
        placeholder = "Ex.: Adult, Playboy, Canal X",
        modifier = Modifier.fillMaxWidth()
    )
    Text(
        "${channels.size} canais encontrados",
        modifier = Modifier.padding(top = 6.dp),
        color = AppColors.textSecondary
    )
}

/**
 * One blockable item. Its blocked flag is local, created fresh whenever the profile, type or item
 * id changes, and it starts as false ("Liberado") until the effect below has loaded the stored
 * value.
 */
@Composable
internal fun ParentalBlockRow(
    vm: AppViewModel,
    profileId: String?,
    type: String,
    itemId: String,
    title: String,
    enabled: Boolean,
    sessionAuthorized: Boolean,
    onSessionAuthorized: () -> Unit
) {
    val scope = rememberCoroutineScope()
    val blocked = remember(profileId, type, itemId) { mutableStateOf(false) }
    // When the keys change, the running load is cancelled and a new one starts. Without a profile
    // the flag stays false.
    LaunchedEffect(profileId, type, itemId) {
        val active = profileId?.let { vm.container.library.isBlocked(it, type, itemId) } ?: false
        blocked.value = active
    }

    TvPanel(Modifier.fillMaxWidth()) {
        // The row's coroutine scope and the blocked holder go to the content, which flips the
        // holder after a toggle so the label updates without a reload.
        ParentalBlockRowContent(
            model = vm,
            profileId = profileId,
            type = type,
            id = itemId,
            title = title,
            pinConfigured = enabled,
            sessionUnlocked = sessionAuthorized,
            unlockSessionAfterPin = onSessionAuthorized,
            scope = scope,
            blocked = blocked
        )
    }
}

// Content of the parental block row: the title, the lock status text, and the
// PIN-gated toggle button with its click handler.
@Composable
private fun ColumnScope.ParentalBlockRowContent(
    model: AppViewModel,
    profileId: String?,
    type: String,
    id: String,
    title: String,
    pinConfigured: Boolean,
    sessionUnlocked: Boolean,
    unlockSessionAfterPin: () -> Unit,
    scope: CoroutineScope,
    blocked: MutableState<Boolean>,
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                text = title,
                color = AppColors.TextPrimary,
                style = MaterialTheme.typography.titleMedium,
            )
            // The status text and its color come from the same local flag as the button label.
            Text(
                text = if (isParentalBlocked(blocked)) "Bloqueado por PIN" else "Liberado",
                color = if (isParentalBlocked(blocked)) AppColors.Warning else AppColors.TextSecondary,
            )
        }
        // Blocking needs no PIN; only unlocking prompts, unless this session was already
        // authorized. A wrong PIN leaves the block on and changes nothing.
        ParentalActionButton(
            label = if (isParentalBlocked(blocked)) "Desbloquear" else "Bloquear",
            pinManager = model.container.pinManager,
            onAuthorized = {
                if (profileId != null) {
                    // The toggle object is built with the profile, type, id and the local flag,
                    // then invoked inside the launched coroutine with that coroutine's scope.
                    scope.launch { ParentalBlockToggle(model, profileId, type, id, blocked)(this) }
                }
            },
            enabled = pinConfigured && profileId != null,
            sessionAuthorized = sessionUnlocked || !isParentalBlocked(blocked),
            onSessionAuthorized = unlockSessionAfterPin,
        )
    }
}

/**
 * Reads the local blocked flag; every label and color in the block rows goes through this reader.
 */
private fun isParentalBlocked(state: MutableState<Boolean>): Boolean = state.value

// Content of the parental block row of the first design, where the block belongs to the profile:
// the title, the lock status text, and the PIN-gated toggle button with its click handler.
// ParentalBlockRow uses ParentalBlockRowContent.
@Composable
private fun ColumnScope.parentalBlockRowContent(
    model: AppViewModel,
    currentProfileId: String?,
    scope: CoroutineScope,
    parentalBlocked: MutableState<Boolean>,
    pinValue: String?,
    pinHint: String?,
    canConfigure: Boolean,
    pinRequired: Boolean,
    onParentalVerified: () -> Unit,
    parentalPinTitle: String,
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                text = parentalPinTitle,
                color = AppColors.TextPrimary,
                style = MaterialTheme.typography.titleMedium,
            )
            Text(
                text = if (isParentalBlocked(parentalBlocked)) "Bloqueado por PIN" else "Liberado",
                color = if (isParentalBlocked(parentalBlocked)) AppColors.Warning else AppColors.TextSecondary,
            )
        }
        // Here the PIN check depends on pinRequired alone: sessionAuthorized is true when no PIN
        // is required, and the callback's own verify step handles the unlock case.
        ParentalActionButton(
            label = if (isParentalBlocked(parentalBlocked)) "Desbloquear" else "Bloquear",
            pinManager = model.container.pinManager,
            onAuthorized = remember(currentProfileId, scope, parentalBlocked, model, pinValue, pinHint) {
                {
                    if (currentProfileId != null) {
                        // The toggle runs in the passed scope. Unlocking also marks the whole
                        // profile session as unlocked, so later rows can skip the prompt.
                        scope.launch {
                            if (isParentalBlocked(parentalBlocked)) {
                                // The PIN handed in is checked against the stored one.
                                val input = pinValue
                                // If pinValue is null or verify returns false, the flag stays true
                                // and the session is not unlocked.
                                if (input != null && model.container.pinManager.verify(input)) {
                                    // The session unlock stands for the temporary unlock.
                                    model.unlockParentalSession("$currentProfileId:PARENTAL_ADMIN")
                                    // The local state flips, so the label changes in this
                                    // composable too.
                                    parentalBlocked.value = false
                                }
                            } else {
                                // Blocking only sets the local flag; no PIN check is made in this
                                // direction.
                                parentalBlocked.value = true
                            }
                        }
                    }
                }
            },
            enabled = canConfigure && currentProfileId != null,
            sessionAuthorized = !pinRequired,
            onSessionAuthorized = onParentalVerified,
        )
    }
}

/**
 * Lists custom categories first and then the server's live categories, and offers a panel to
 * create a custom category. Each row opens the category editor; renaming and hiding happen there.
 */
@Composable
fun CategoriesScreen(vm: AppViewModel, nav: NavHostController) {
    val liveCategories by vm.liveCategories.collectAsStateWithLifecycle()
    val customizations by vm.categoryCustomizations.collectAsStateWithLifecycle()
    val customCategories by vm.customCategories.collectAsStateWithLifecycle()
    
    val searchText = remember { mutableStateOf("") }
    val newCategoryName = remember { mutableStateOf("") }
    val context = LocalContext.current

    // Customizations keyed by categoryId, so each row finds its sort order, custom name and hidden
    // flag with one lookup.
    val customizationsMap = remember(customizations) {
        customizations.associateBy { it.categoryId }
    }

    // Ordered by the customised sort order, then by the displayed (custom or original) name
    val sortedCategories = remember(liveCategories, customizations) {
        // Categories without a customization count as sort order 0. Ties are broken by the shown
        // name in plain String order, which is case-sensitive. For example, "Esportes" renamed to
        // "Abertos" sorts before "Filmes", and "Zebra" sorts before "abc".
        liveCategories.sortedWith(
            compareBy(
                { customizationsMap[it.categoryId]?.sortOrder ?: 0 },
                { customizationsMap[it.categoryId]?.customName ?: it.name }
            )
        )
    }

    Column(
        modifier = Modifier.fillMaxSize().padding(horizontal = 30.dp, vertical = 24.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // Header
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start,
        ) {
            TvPageHeader(
                title = "Categorias / Minha TV",
                subtitle = "Selecione uma categoria para renomear ou alterar sua visibilidade.",
            )
            Spacer(Modifier.weight(1f))
            FocusButton(
                text = "Voltar",
                onClick = { nav.popBackStack() },
            )
        }

        Spacer(Modifier.height(14.dp))

        // Toolbar
        TvPanel(modifier = Modifier.fillMaxWidth()) {
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                OutlinedTextField(
                    value = searchText.value,
                    onValueChange = { searchText.value = it },
                    placeholder = { Text("Search groups...") },
                    modifier = Modifier.weight(1f),
                    colors = OutlinedTextFieldDefaults.colors(
                        focusedBorderColor = Accent,
                        unfocusedBorderColor = BorderSoft,
                    ),
                    shape = RoundedCornerShape(8.dp),
                )
                FocusButton("Salvar", { Toast.makeText(context, "Alterações salvas.", Toast.LENGTH_SHORT).show() })
                FocusButton("Remover", { Toast.makeText(context, "Remoção aplicada.", Toast.LENGTH_SHORT).show() })
            }
        }

        Spacer(Modifier.height(14.dp))
        // Creating a category writes through the view model; the new entry appears when the
        // customCategories flow emits.
        TvPanel(modifier = Modifier.fillMaxWidth()) { CategoryCreationPanel(vm, newCategoryName) }
        Spacer(Modifier.height(14.dp))

        // Categories List
        LazyColumn(
            modifier = Modifier.weight(1f).fillMaxWidth(),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            contentPadding = PaddingValues(bottom = 24.dp),
        ) {
            // Custom category rows use keys like "custom:5". The server rows below use the raw
            // categoryId as their key.
            items(customCategories.size, key = { categoryKey(customCategories[it]) }) { index ->
                CategoriesCustomItem(customCategories, nav)(this, index)
            }
            items(
                sortedCategories,
                key = { it.categoryId }
            ) { category ->
                val customization = customizationsMap[category.categoryId]
                // A custom name wins over the server's name, and a category without a
                // customization counts as visible.
                val displayName = customization?.customName ?: category.name
                val isHidden = customization?.hidden ?: false

                // The whole row is clickable and opens the editor with type "server" and this
                // category's id.
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(10.dp))
                        .background(Color.White.copy(alpha = 0.04f))
                        .clickable { nav.navigate(Routes.categoryEditor("server", category.categoryId)) }
                        .padding(horizontal = 12.dp, vertical = 10.dp),
                ) {
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(10.dp),
                    ) {
                        Box(
                            modifier = Modifier
                                .size(28.dp)
                                .clip(CircleShape)
                                .background(if (isHidden) TextTertiary else Accent),
                            contentAlignment = Alignment.Center,
                        ) {
                            // The circle shows the first character of the shown name, upper-cased,
                            // so "esportes" shows "E"; an empty name shows nothing. The circle is
                            // gray when the category is hidden.
                            Text(
                                displayName.take(1).uppercase(),
                                color = TextPrimary,
                                fontWeight = FontWeight.Black,
                                fontSize = 12.sp,
                            )
                        }
                        BasicText(
                            text = displayName,
                            modifier = Modifier.weight(1f),
                            style = TextStyle(
                                color = TextPrimary,
                                fontSize = 14.sp,
                                fontWeight = FontWeight.Bold,
                            ),
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                        )
                        // The two badges are independent, so a category can show both Hidden and
                        // Renamed.
                        if (isHidden) {
                            StatusBadge("Hidden", AccentOrange)
                        }
                        if (customization?.customName != null) {
                            StatusBadge("Renamed", AccentBlue)
                        }
                        BasicText("Edit", style = TextStyle(color = TextSecondary, fontSize = 12.sp))
                    }
                }
            }
        }
    }
}

// Edits a single category: a custom one ("custom") or one coming from the server ("server").
@Composable
fun CategoryEditorScreen(
    vm: AppViewModel,
    nav: NavHostController,
    type: String,
    categoryId: String
) {
    val liveCategories by vm.liveCategories.collectAsStateWithLifecycle()
    val customizations by vm.categoryCustomizations.collectAsStateWithLifecycle()
    val customCategories by vm.customCategories.collectAsStateWithLifecycle()
    val activeServer = vm.activeServer.collectAsStateWithLifecycle()
    val scope = rememberCoroutineScope()
    // Each lookup returns a value only for its own type. The customization record is looked up
    // only for server categories, because a custom category keeps its name and hidden flag itself.
    val customCategory = remember(customCategories, type, categoryId) {
        customCategories.firstOrNull { type == "custom" && it.id == categoryId }
    }
    val serverCategory = remember(liveCategories, type, categoryId) {
        liveCategories.firstOrNull { type == "server" && it.categoryId == categoryId }
    }
    val customization = remember(customizations, type, categoryId) {
        customizations.firstOrNull { type == "server" && it.categoryId == categoryId }
    }
    // The starting name comes from the custom category first, then from the customization's custom
    // name, then from the server name, else it is empty. A server category "Sports" renamed
    // "Esportes" opens with "Esportes".
    val originalName = customCategory?.name ?: customization?.customName ?: serverCategory?.name.orEmpty()
    val originalHidden = customCategory?.hidden ?: customization?.hidden ?: false
    // The editor state is keyed on the original value, so if the flows deliver a different name or
    // hidden flag, the field resets to it and any edit not yet saved is dropped.
    val name = remember(type, categoryId, originalName) { mutableStateOf(originalName) }
    val hidden = remember(type, categoryId, originalHidden) { mutableStateOf(originalHidden) }

    Column(Modifier.fillMaxSize().padding(horizontal = 30.dp, vertical = 24.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The subtitle depends on the type, and for custom categories on whether the id ends
            // in ":my-tv".
            TvPageHeader("Editar categoria", if (type == "server") "Categoria do servidor" else if (categoryId.endsWith(":my-tv")) "Minha TV" else "Categoria personalizada")
            Spacer(Modifier.weight(1f))
            FocusButton("Voltar", { nav.popBackStack() })
        }

        Spacer(Modifier.height(18.dp))
        // The editor is shown only when the category for the given type exists; otherwise an empty
        // state offers a way back.
        if ((type == "custom" && customCategory == null) || (type == "server" && serverCategory == null)) {
            EmptyState("Categoria não encontrada", "Ela pode ter sido removida ou o servidor atual foi alterado.", "Voltar", { nav.popBackStack() })
        } else {
            TvPanel(Modifier.fillMaxWidth()) {
                CategoryEditorFields(
                    editorName = name,
                    editorHidden = hidden,
                    scope = scope,
                    type = type,
                    local = customCategory,
                    viewModel = vm,
                    activeServer = activeServer,
                    raw = serverCategory,
                    existing = customization,
                    navController = nav
                )
            }
        }
    }
}

// Panel content of the category editor: display name, hide toggle and the save/cancel actions.
@Composable
fun ColumnScope.CategoryEditorFields(
    editorName: MutableState<String>,
    editorHidden: MutableState<Boolean>,
    scope: CoroutineScope,
    type: String,
    local: CustomCategoryEntity?,
    viewModel: AppViewModel,
    activeServer: State<ServerProfileEntity?>,
    raw: RawLiveCategoryEntity?,
    existing: CategoryCustomizationEntity?,
    navController: NavHostController,
) {
    // The setter is remembered per holder, so the text field keeps the same callback across
    // recompositions.
    val nameChanged = remember(editorName) { { value: String -> editorName.value = value } }
    TvTextField(
        value = editorName.value,
        onValueChange = nameChanged,
        label = "Nome exibido",
        modifier = Modifier.fillMaxWidth(),
    )
    Spacer(Modifier.height(12.dp))
    val hidden = editorHidden.value
    // The description follows the toggle's current value, not the saved one, so it changes before
    // the user saves.
    val description = if (hidden) {
        "A categoria está oculta das listas. Desative para torná-la visível novamente."
    } else {
        "A categoria está visível nas listas."
    }
    val hiddenChanged = remember(editorHidden) { { value: Boolean -> editorHidden.value = value } }
    TvSettingToggle("Ocultar categoria", description, hidden, onCheckedChange = hiddenChanged)
    Spacer(Modifier.height(16.dp))
    Row(
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // Saving does nothing while the name is blank. Otherwise the save action gets the editor
        // holders rather than their values, so it reads the name and hidden flag when it runs
        // inside the coroutine.
        val saveAction = remember(
            scope, editorName, type, local, viewModel, editorHidden, activeServer, raw, existing, navController
        ) {
            {
                if (editorName.value.isNotBlank()) {
                    scope.launch {
                        CategoryEditorSaveAction(
                            type,
                            local,
                            raw,
                            existing,
                            viewModel,
                            navController,
                            editorName,
                            editorHidden,
                            activeServer,
                        )(this)
                    }
                }
            }
        }
        // The button is disabled for a blank name, which matches the guard inside saveAction.
        FocusButton(
            "Salvar",
            onClick = saveAction,
            enabled = editorName.value.isNotBlank()
        )
        // Cancel pops the back stack without saving anything.
        val cancelAction: () -> Unit = remember(navController) { { navController.popBackStack() } }
        FocusButton("Cancelar", onClick = cancelAction)
    }
}

// One entry per settings pane, keyed by the pane's enum name.
private fun LazyListScope.paneListItems(
    selectedPane: MutableState<SettingsPane>,
) {
    // Keyed by the enum name like the other pane lists. Selecting stores the pane but does not
    // change whether a pane is open.
    items(
        items = SettingsPane.entries,
        key = { it.name },
    ) { pane ->
        val selected = pane == selectedPane.value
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
    compact: Boolean,
    showPaneList: MutableState<Boolean>,
    selectedPane: MutableState<SettingsPane>,
    controller: NavHostController,
    selectedServer: State<ServerProfileEntity?>,
    profileState: State<UserProfileEntity?>,
    model: AppViewModel,
    licenseState: State<LicenseSnapshot>,
    updaterState: State<UpdateState>,
    settingsState: State<TechnicalSettings>,
    scope: CoroutineScope,
    exportPicker: ManagedActivityResultLauncher<String, Uri?>,
    importPicker: ManagedActivityResultLauncher<Array<String>, Uri?>,
    restoreDialogState: MutableState<Boolean>,
    context: Context,
) {
    item {
        // Only compact layouts get a back button, above the header with 12dp of space.
        if (compact) {
            // Remembered per showPaneList so recompositions reuse the same lambda; clearing the
            // flag sends compact layouts back to the pane list.
            val back = remember(showPaneList) { { showPaneList.value = false } }
            FocusButton(text = "← Categorias", onClick = back, modifier = Modifier.fillMaxWidth())
            Spacer(Modifier.height(12.dp))
        }
        // Each pane's label and subtitle come from its SettingsPane entry, so the header always
        // matches the selected pane.
        TvPageHeader(selectedPane.value.label, selectedPane.value.subtitle)
        Spacer(Modifier.height(4.dp))
    }
    when (selectedPane.value) {
        // The account pane combines the connection buttons with the current-profile item;
        // profileItem adds its own item to the list.
        SettingsPane.ACCOUNT -> {
            item {
                SettingsPanel(title = "Conexão Xtream") {
                    SettingsActionRow { settingsActionButtons(controller, selectedServer) }
                }
            }
            profileItem(profileState)
        }
        // licenseItem adds its item itself, so it is not wrapped in item here.
        SettingsPane.LICENSE -> licenseItem(model, licenseState)
        // The updater panel is followed by the toggle that controls automatic notices for optional
        // updates.
        SettingsPane.UPDATES -> {
            item { UpdateSettingsItem(model, updaterState) }
            optionalUpdatesItem(model, settingsState)
        }
        // The LIVE pane adds one item per setting, so each toggle is its own lazy item with its
        // own recomposition.
        SettingsPane.LIVE -> {
            item { QualitySettingsItem(model, settingsState) }
            item { CodecSettingsItem(model, settingsState) }
            item { StartupSettingsItem(model, settingsState) }
            item { FallbackRegionalSetting(model, settingsState) }
            item { AutoFailoverSetting(model, settingsState) }
            item { AutoUpgradeSetting(model, settingsState) }
            item { ManualQualityDowngradeSetting(model, settingsState) }
            item { CircularZappingSetting(model, settingsState) }
            item { ShowQualitySetting(model, settingsState) }
            item { autoplayNextEpisodeItem(model, settingsState) }
            // The general region item is added only while a server is selected; with none, the
            // pane ends after the autoplay toggle.
            selectedServer.value?.let { server ->
                item { generalRegionItem(server, scope, model) }
            }
        }
        SettingsPane.PERSONALIZATION -> {
            item { organizationItem(controller) }
            item { backupRestoreItem(exportPicker, importPicker, profileState, restoreDialogState) }
        }
        SettingsPane.PARENTAL -> item { ParentalControlItem(model, controller) }
        SettingsPane.DIAGNOSTICS -> item { DiagnosticsItem(controller) }
        SettingsPane.STORAGE -> item { TemporaryDataItem(context, selectedServer, scope, model) }
        // The last two panes use fixed lambdas from SettingsScreensLambdas, so their items get the
        // same content instance each time.
        SettingsPane.APPEARANCE -> item(content = SettingsScreensLambdas.tvInterfaceItem)
        SettingsPane.ABOUT -> item(content = SettingsScreensLambdas.appPanelItem)
    }
}

/* ------------------------------------------------------------------ */
/* Conteúdo protegido por PIN                                         */
/* ------------------------------------------------------------------ */

@Composable
private fun LazyItemScope.pinItem(model: AppViewModel, settings: State<TechnicalSettings>, unlocked: Boolean) {
    SettingsPanel("Exibição de conteúdo protegido") {
        HiddenContentSection(model, settings, unlocked)
    }
}

/**
 * PIN form. The status line follows hasPin, and both fields keep only digits, at most eight of
 * them. With a PIN, the change and remove actions go through ParentalActionButton with the
 * manager; without one, a plain button sets the first PIN.
 */
@Composable
private fun ColumnScope.pinFields(
    hasPin: MutableState<Boolean>, pinText: MutableState<String>, confirmText: MutableState<String>,
    manager: PinManager, context: Context, model: AppViewModel
) {
    Text(
        if (hasPin.value) "PIN configurado" else "Nenhum PIN configurado",
        style = MaterialTheme.typography.titleMedium,
        color = if (hasPin.value) AppColors.success else AppColors.warning
    )
    Text(
        text = "Em instalações novas, nenhum PIN vem definido. Defina um para ativar os bloqueios.",
        color = AppColors.textSecondary,
        style = MaterialTheme.typography.bodySmall
    )
    Spacer(Modifier.height(8.dp))
    Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
        // Keep only digits, at most 8 of them
        TvTextField(
            pinText.value,
            { pinText.value = it.filter(Char::isDigit).take(8) },
            if (hasPin.value) "Novo PIN" else "PIN",
            Modifier.weight(1f),
            visualTransformation = PasswordVisualTransformation()
        )
        TvTextField(
            confirmText.value,
            { confirmText.value = it.filter(Char::isDigit).take(8) },
            "Confirmar PIN",
            Modifier.weight(1f),
            visualTransformation = PasswordVisualTransformation()
        )
    }
    Spacer(Modifier.height(10.dp))
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
        // pinOk checks only the lengths, and both fields already hold only digits. Whether the two
        // entries match is checked by saveNewPin: "12345" against "1234" enables the button and
        // then fails there with a toast.
        val pinOk = pinText.value.length in 4..8 && confirmText.value.length in 4..8
        if (hasPin.value) {
            ParentalActionButton("Alterar PIN", manager, {
                saveNewPin(context, pinText, confirmText, manager, model, hasPin)
            }, enabled = pinOk)
            ParentalActionButton("Remover PIN", manager, {
                // Removing clears the stored PIN, the local flag, both fields and the session
                // unlocks, in that order, then shows a long toast.
                manager.clear()
                hasPin.value = false
                pinText.value = ""
                confirmText.value = ""
                model.clearParentalSessionUnlocks()
                Toast.makeText(
                    context,
                    "PIN removido; os bloqueios ficam inativos até definir outro PIN",
                    Toast.LENGTH_LONG
                ).show()
            })
        } else {
            // Without a PIN the first one is set through saveNewPin, which sets hasPin to true on
            // success.
            FocusButton("Definir PIN", { saveNewPin(context, pinText, confirmText, manager, model, hasPin) }, enabled = pinOk)
        }
    }
}

/**
 * Creates a custom category from the trimmed name. The button is disabled while the name is blank,
 * and the field is cleared only after a category is created.
 */
@Composable
private fun ColumnScope.CategoryCreationPanel(
    model: AppViewModel,
    newCategoryName: MutableState<String>,
) {
    Text(
        text = "Criar categoria personalizada",
        color = AppColors.textPrimary,
        style = MaterialTheme.typography.titleMedium,
    )
    Spacer(modifier = Modifier.height(8.dp))
    Row(
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        TvTextField(
            value = newCategoryName.value,
            onValueChange = { newCategoryName.value = it },
            placeholder = "Nome da categoria",
            modifier = Modifier.weight(1f),
        )
        FocusButton(
            text = "Criar",
            onClick = {
                if (newCategoryName.value.isNotBlank()) {
                    model.createCategory(newCategoryName.value.trim())
                    newCategoryName.value = ""
                }
            },
            enabled = newCategoryName.value.isNotBlank(),
        )
    }
}

// The categories list of the first design: custom categories, then the server's, each row opening
// the category editor. CategoriesScreen draws its own rows.
private fun LazyListScope.CategoryListContent(
    categories: List<RawLiveCategoryEntity>,
    customCategories: State<List<CustomCategoryEntity>>,
    controller: NavHostController,
    hiddenCategories: Map<String, CategoryCustomizationEntity>,
) {
    if (customCategories.value.isNotEmpty()) {
        item {
            Text(
                text = "Personalizadas",
                color = AppColors.textSecondary,
                style = MaterialTheme.typography.labelLarge,
            )
        }
        // Custom categories are sorted by name, and each item builder gets a list with just that
        // category and index 0.
        items(items = customCategories.value.sortedBy { it.name }, key = { "custom:${it.id}" }) { category ->
            CategoriesCustomItem(listOf(category), controller)(this, 0)
        }
    }
    item {
        Text(
            text = "Do servidor",
            color = AppColors.textSecondary,
            style = MaterialTheme.typography.labelLarge,
        )
    }
    // Server categories keep the order they are given in, with keys of the form
    // "server:<categoryId>".
    items(items = categories, key = { "server:${it.categoryId}" }) { category ->
        CategoriesServerItem(listOf(category), hiddenCategories, controller)(this, 0)
    }
}

/**
 * Composable lambdas kept as object properties, so they are created once and every item(content =
 * …) call gets the same instance. They take no parameters and show only fixed text.
 */
internal object SettingsScreensLambdas {
    /**
     * The lambda reads darkThemeSection when it runs, not when the object is set up, so using a
     * property declared below it is fine.
     */
    val tvInterfaceItem: @Composable LazyItemScope.() -> Unit = { SettingsPanel("Interface para TV", darkThemeSection) }
    val darkThemeSection: @Composable ColumnScope.() -> Unit = {
        Text("Tema escuro de alto contraste", color = AppColors.textPrimary, style = MaterialTheme.typography.titleMedium)
        Text("Foco branco, textos claros, superfícies elevadas e tipografia dimensionada para leitura à distância.", color = AppColors.textSecondary)
        Spacer(Modifier.height(8.dp)); Text("Layouts responsivos para 720p, 1080p e 4K, com áreas seguras de overscan.", color = AppColors.textSecondary)
    }
    /**
     * Like tvInterfaceItem, it resolves appInfoSection only when the panel is drawn.
     */
    val appPanelItem: @Composable LazyItemScope.() -> Unit = { SettingsPanel("AldeTra", appInfoSection) }
    val appInfoSection: @Composable ColumnScope.() -> Unit = {
        Text("v0.1.0-mobile.10", color = AppColors.primary, style = MaterialTheme.typography.headlineMedium)
        Text("Smartphone / Tablet", color = AppColors.textPrimary); Text("br.com.aldetra.mobile", color = AppColors.textSecondary); Spacer(Modifier.height(10.dp))
        Text("Cliente Xtream inteligente sem listas, credenciais ou conteúdo incluídos.", color = AppColors.textPrimary)
        Text("O servidor fornece a lista. O aplicativo organiza a televisão.", color = AppColors.textSecondary)
    }
    /**
     * The dialog title and body used by the restore confirmation in SettingsScreen.
     */
    val restoreTitle: @Composable () -> Unit = { Text("Restaurar personalizações?") }
    val restoreMessage: @Composable () -> Unit = { Text("Nomes, logos, categorias personalizadas e demais ajustes do perfil serão removidos. Favoritos e histórico permanecem.") }
    val liveCategoriesItem: @Composable LazyItemScope.() -> Unit = {
        SectionTitle("TV ao vivo — categorias")
        Text("Categorias e canais com nomes adultos (ex.: XXX, Adulto, Pornô, Erótico, Sexy, Sexy Hot, +18) são bloqueados automaticamente na primeira detecção.", color = AppColors.textSecondary, style = MaterialTheme.typography.bodySmall)
    }
    val pinWarningItem: @Composable LazyItemScope.() -> Unit = { Text("Defina um PIN antes de ativar bloqueios.", color = AppColors.warning) }
    val moviesCategoriesItem: @Composable LazyItemScope.() -> Unit = { SectionTitle("Filmes — categorias") }
    val seriesCategoriesItem: @Composable LazyItemScope.() -> Unit = { SectionTitle("Séries — categorias") }
    val customCategoriesItem: @Composable LazyItemScope.() -> Unit = { SectionTitle("Categorias personalizadas") }
    val serverCategoriesItem: @Composable LazyItemScope.() -> Unit = { SectionTitle("Categorias do servidor") }
}

// Writes the active profile's customizations to the chosen file.
private suspend fun exportBackup(vm: AppViewModel, context: Context, uri: Uri, profileState: State<UserProfileEntity?>) {
    runCatching {
        // A null profile makes the non-null assertion throw. runCatching catches that, and the
        // exception message is shown in the failure toast.
        val json = vm.container.library.exportCustomizations(profileState.value!!.id)
        // The export text is written through a buffered writer, and use closes it after writing,
        // which flushes the buffer to the file.
        context.contentResolver.openOutputStream(uri)?.bufferedWriter()?.use { it.write(json) }
    }.onSuccess { Toast.makeText(context, "Backup exportado", Toast.LENGTH_SHORT).show() }
        .onFailure { Toast.makeText(context, it.message, Toast.LENGTH_LONG).show() }
}

// Reads customizations from the chosen file into the active profile.
private suspend fun importBackup(context: Context, uri: Uri, vm: AppViewModel, profileState: State<UserProfileEntity?>) {
    runCatching {
        // A resolver that returns no stream ends in error("Arquivo vazio"), which runCatching
        // turns into a toast with that message.
        val json = context.contentResolver.openInputStream(uri)?.bufferedReader()?.use { it.readText() } ?: error("Arquivo vazio")
        vm.container.library.importCustomizations(profileState.value!!.id, json)
    }.onSuccess { Toast.makeText(context, "Backup importado", Toast.LENGTH_SHORT).show() }
        .onFailure { Toast.makeText(context, it.message, Toast.LENGTH_LONG).show() }
}

// Removes the profile's customizations once the restore dialog is confirmed.
private suspend fun resetCustomizations(vm: AppViewModel, entity: UserProfileEntity) {
    // Only the reset is awaited here; the restore dialog is already closed when it starts, and no
    // toast follows.
    vm.container.library.resetCustomizations(entity.id)
}

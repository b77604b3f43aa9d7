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
import androidx.navigation.NavHostController
import br.com.aldetra.tv.ui.AppViewModel
import br.com.aldetra.tv.ui.theme.AppColors
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

@Composable
fun SettingsScreen(vm: AppViewModel, nav: NavHostController) {
    val technical = vm.technical.collectAsStateWithLifecycle()
    val activeServer = vm.activeServer.collectAsStateWithLifecycle()
    val activeProfile = vm.activeProfile.collectAsStateWithLifecycle()
    val license = vm.container.licensing.state.collectAsStateWithLifecycle()
    val updateState = vm.container.updates.state.collectAsStateWithLifecycle()
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // The selected pane and license flag survive recreation; the clear-history dialog flag uses
    // remember and resets.
    val pane = rememberSaveable { mutableStateOf(SettingsPane.ACCOUNT) }
    val licenseKey = rememberSaveable { mutableStateOf(false) }
    val showClearHistoryConfirm = remember { mutableStateOf(false) }
    // Android returns a null uri when the user cancels the file picker, so nothing is exported in
    // that case.
    val exportSettings = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("application/json")) { uri ->
        if (uri != null) {
            // The profile is read when the file is chosen, not when the screen was composed, so
            // the export belongs to the profile active at that moment.
            val profile = activeProfile.value
            if (profile != null) {
                scope.launch {
                    // Any exception from the queries or the write ends the export inside
                    // runCatching and is not rethrown.
                    runCatching {
                        // Calling first() takes one snapshot of each flow instead of observing it.
                        val servers = vm.container.db.serverDao().observeAll().first()
                        val prefs = vm.container.db.userPreferencesDao().observe(profile.id).first()
                        val selectedLayout = prefs?.selectedLayout
                        // Layout assignments are queried only when the preferences name a selected
                        // layout; otherwise null is exported.
                        val layoutAssignments = selectedLayout?.let {
                            vm.container.db.layoutProfileOverrideDao().overridesForLayout(it).first()
                        }
                        val favorites = vm.container.favorites.snapshot(profile.id)
                        val progress = vm.container.db.channelProgressDao().allForProfile(profile.id).first()
                        val history = vm.container.continueWatching.all(profile.id).first()
                        // If the resolver gives no stream, the writer is null and nothing is
                        // written; use closes the writer either way.
                        ctx.contentResolver.openOutputStream(uri)?.bufferedWriter().use { w ->
                            w?.write(
                                vm.container.settings.exportJson(
                                    profileId = profile.id,
                                    isProtected = profile.isProtected,
                                    servers = servers,
                                    preferences = prefs,
                                    layoutAssignments = layoutAssignments,
                                    favorites = favorites,
                                    progress = progress,
                                    history = history,
                                    includeAdultContent = true,
                                ),
                            )
                        }
                    }
                }
            }
        }
    }
    val importSettings = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri != null) {
            val profile = activeProfile.value
            if (profile != null) {
                scope.launch {
                    runCatching {
                        // An unreadable document ends the coroutine before anything is imported.
                        val jsonText = ctx.contentResolver.openInputStream(uri)?.bufferedReader()?.use { r -> r.readText() } ?: return@launch
                        val parsed = vm.container.settings.importJson(jsonText, profile.id)
                        val existing = vm.container.db.serverDao().observeAll().first()
                        // Existing domains are normalized and lowercased, so an imported server
                        // whose domain is already stored is skipped.
                        val existingNorm = existing.map { normalizeDnsDomain(it.domain)?.lowercase() }.toSet()
                        parsed.servers.forEach { s ->
                            val d = normalizeDnsDomain(s.domain)
                            // A server whose domain cannot be normalized is never added.
                            if (d != null && d !in existingNorm) {
                                vm.container.repository.addServer(
                                    name = s.name,
                                    domain = d,
                                    username = s.username,
                                    password = s.password,
                                    mac = s.macAddress,
                                )
                            }
                        }
                        // Servers are added first, then preferences, layout assignments,
                        // favorites, progress and history are written for the parsed data.
                        parsed.preferences?.let { vm.container.db.userPreferencesDao().upsert(it) }
                        parsed.layoutAssignments.forEach { vm.container.db.layoutProfileOverrideDao().upsert(it) }
                        parsed.favorites.forEach { vm.container.db.favoritesDao().add(it) }
                        parsed.progress.forEach { vm.container.db.channelProgressDao().upsert(it) }
                        parsed.history.forEach { vm.container.continueWatching.upsert(it) }
                    }
                }
            }
        }
    }
    BoxWithConstraints(
        Modifier.fillMaxSize(),
    ) {
        boxContent(licenseKey = licenseKey, nav = nav, activeServer = activeServer, pane = pane, activeProfile = activeProfile, license = license, vm = vm, technical = technical, updateState = updateState, scope = scope, exportSettings = exportSettings, importSettings = importSettings, ctx = ctx, showClearHistoryConfirm = showClearHistoryConfirm)
    }
    if (showClearHistoryConfirm.value) {
        val cfColors = AppColors
        // The remembered lambda keeps the same dismiss callback across recompositions.
        val disMiss = remember { { showClearHistoryConfirm.value = false } }
        AlertDialog(
            onDismissRequest = disMiss,
            confirmButton = { confirmDialogContent(activeProfile, scope, vm, showClearHistoryConfirm) },
            dismissButton = { dismissDialogContent(showClearHistoryConfirm) },
            title = { Text("Limpar histórico?") },
            text = { Text("Isso remove a lista de canais assistidos, favoritos e progresso do perfil ativo. Esta ação não pode ser desfeita.") },
            containerColor = cfColors.surface,
            titleContentColor = cfColors.textPrimary,
            textContentColor = cfColors.textSecondary,
        )
    }
}

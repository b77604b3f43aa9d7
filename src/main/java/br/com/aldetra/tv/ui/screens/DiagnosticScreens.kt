/*
 * Renders three diagnostic screens for the active server: a summary of account, TV, catalog, sync
 * and device decoder data; an EPG inspector per channel; and a review of channel mappings by
 * confidence. Each screen reads the active server from the view model and shows an empty state
 * instead when there is none. Data that needs a database or library call is loaded through
 * produceState, so it starts as null or empty and fills in after the first frames. The summary
 * screen reaches the other two by route name and can export a text report through the system
 * document picker. The mapping screen re-queries its lists whenever the server id or the view
 * model's operation value changes.
 */
package br.com.aldetra.tv.ui.screens

import android.media.MediaCodecInfo
import android.media.MediaCodecList
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.NavHostController
import br.com.aldetra.tv.database.ChannelMappingEntity
import br.com.aldetra.tv.database.DiagnosticEventEntity
import br.com.aldetra.tv.database.CanonicalChannelEntity
import br.com.aldetra.tv.database.RawLiveChannelEntity
import br.com.aldetra.tv.database.SyncHistoryEntity
import br.com.aldetra.tv.repository.EpgDiagnostics
import br.com.aldetra.tv.ui.AppViewModel
import br.com.aldetra.tv.ui.components.EmptyState
import br.com.aldetra.tv.ui.components.FocusButton
import br.com.aldetra.tv.ui.components.SectionTitle
import br.com.aldetra.tv.ui.components.TvPageHeader
import br.com.aldetra.tv.ui.components.TvPanel
import br.com.aldetra.tv.ui.theme.AppColors
import java.text.SimpleDateFormat
import java.util.Date
import kotlinx.coroutines.launch

/**
 * Summary screen. Flows are collected with lifecycle awareness, and slower lookups are keyed on
 * the server id so they rerun when the active server changes.
 */
@Composable
fun ServerDiagnosticsScreen(vm: AppViewModel, nav: NavHostController) {
    val server by vm.activeServer.collectAsStateWithLifecycle()
    val live by vm.live.collectAsStateWithLifecycle()
    val movies by vm.movies.collectAsStateWithLifecycle()
    val series by vm.series.collectAsStateWithLifecycle()
    // Returning here draws only the empty state. The collectors above are still registered, so the
    // screen recomposes into the full layout once a server becomes active.
    val activeServer = server ?: return EmptyState("Sem servidor", "Selecione um servidor primeiro.")
    // Stays null until the library call returns; the Catálogo block shows "..." for the program
    // count meanwhile.
    val epg by produceState<EpgDiagnostics?>(null, activeServer.id) { value = vm.container.library.epgDiagnostics(activeServer.id) }
    val lastSync by produceState<SyncHistoryEntity?>(null, activeServer.id) { value = vm.container.database.diagnosticsDao().lastSync(activeServer.id) }
    val recentSyncEvents by produceState(emptyList<DiagnosticEventEntity>(), activeServer.id) {
        // Reads up to 80 events from the DAO, then keeps those of this server whose category is
        // SYNC or starts with SYNC_, stopping at 8. If only 3 of the 80 match, 3 are shown;
        // matching events outside those 80 are never considered.
        value = vm.container.database.diagnosticsDao().recent(80).asSequence()
            .filter { it.serverId == activeServer.id && (it.category == "SYNC" || it.category.startsWith("SYNC_")) }
            .take(8).toList()
    }
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // The callback gets a null uri when the user cancels the picker, and then nothing is written.
    val saveDiagnostics = rememberLauncherForActivityResult(
        ActivityResultContracts.CreateDocument("text/plain")
    ) { uri -> uri?.let {
        // The write runs in the composition's scope, so it is cancelled if the screen leaves
        // composition. A null stream skips the write, and use closes the writer afterwards.
        scope.launch {
            context.contentResolver.openOutputStream(it)?.bufferedWriter()?.use { writer ->
                writer.write(vm.container.library.diagnosticsReport(activeServer.id))
            }
        }
    } }
    // A channel with a null, empty or whitespace-only logo URL counts as logoless.
    val logoless = live.count { it.logoUrl.isNullOrBlank() }
    // Recomputed whenever the live list changes, with one currentAndNext lookup per channel. A
    // channel counts as without EPG only when both its current and next entries are null.
    val withoutEpg by produceState(emptyList<CanonicalChannelEntity>(), live) { value = live.filter { val (current, next) = vm.container.library.currentAndNext(it.id); current == null && next == null } }
    // Video decoders only; encoders are skipped.
    val decoders = remember { runCatching { MediaCodecList(MediaCodecList.ALL_CODECS).codecInfos.filterNot(MediaCodecInfo::isEncoder).flatMap { info -> info.supportedTypes.filter { it.startsWith("video/") }.map { "${info.name} · $it" } }.distinct().take(20) }.getOrDefault(emptyList()) }
    Column(Modifier.fillMaxSize().padding(30.dp)) {
        // The weighted Spacer takes the free width, which pushes the Voltar button to the right
        // edge.
        Row(verticalAlignment = Alignment.CenterVertically) { TvPageHeader("Diagnóstico do servidor", "${activeServer.name} · ${activeServer.baseUrl}"); Spacer(Modifier.weight(1f)); FocusButton("Voltar") { nav.popBackStack() } }
        Spacer(Modifier.height(16.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(28.dp), verticalAlignment = Alignment.Top) {
            // expiresAt is multiplied by 1000 because Date expects milliseconds. A missing
            // connection count on either side prints "?", e.g. "?/2" when only the maximum is
            // known.
            DiagBlock("Conta", listOf("Status" to (activeServer.status ?: "?"), "Expiração" to (activeServer.expiresAt?.let { SimpleDateFormat("dd/MM/yyyy").format(Date(it * 1000)) } ?: "não informada"), "Conexões" to "${activeServer.activeConnections ?: "?"}/${activeServer.maxConnections ?: "?"}"))
            DiagBlock("TV", listOf("Canais lógicos" to live.size.toString(), "Sem logo" to logoless.toString(), "Sem EPG" to withoutEpg.size.toString()))
            DiagBlock("Catálogo", listOf("Filmes" to movies.size.toString(), "Séries" to series.size.toString(), "EPG programas" to (epg?.programCount?.toString() ?: "...")))
        }
        Spacer(Modifier.height(18.dp))
        Surface(shape = MaterialTheme.shapes.medium, color = AppColors.surfaceAlt) { Column(Modifier.fillMaxWidth().padding(14.dp)) {
            Text("Última sincronização", style = MaterialTheme.typography.titleLarge)
            // The value is copied to a local because a delegated property cannot be smart-cast
            // after the null check.
            val sync = lastSync
            if (sync == null) Text("Sem registro de sincronização.", color = AppColors.textSecondary)
            else {
                // Only the exact status "FAILED" is drawn in the error colour; every other status
                // uses the secondary colour.
                Text("Status: ${sync.status}", color = if (sync.status == "FAILED") AppColors.error else AppColors.textSecondary)
                sync.message?.takeIf { it.isNotBlank() }?.let { Text(it, modifier = Modifier.padding(top = 4.dp)) }
                // finishedAt is passed to Date as-is, so here it is taken to be milliseconds
                // already, unlike expiresAt above.
                sync.finishedAt?.let { Text("Finalizada em: ${Date(it)}", color = AppColors.textSecondary, style = MaterialTheme.typography.bodySmall) }
            }
            // The heading and list are omitted entirely when no event passed the filter.
            if (recentSyncEvents.isNotEmpty()) {
                Spacer(Modifier.height(8.dp))
                Text("Eventos recentes", style = MaterialTheme.typography.titleMedium)
                recentSyncEvents.forEach { Text("${it.category}: ${it.message}", modifier = Modifier.padding(top = 3.dp), color = AppColors.textSecondary, style = MaterialTheme.typography.bodySmall) }
            }
        } }
        Spacer(Modifier.height(20.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            FocusButton("EPG detalhado") { nav.navigate("epg-diagnostics") }
            FocusButton("Mapeamentos") { nav.navigate("mapping-diagnostics") }
            // This is only the suggested file name; the picker lets the user change it.
            FocusButton("Exportar relatório") { saveDiagnostics.launch("aldetra-diagnostico.txt") }
        }
        SectionTitle("Decoders do dispositivo")
        // decoders is computed once by remember, holds at most 20 distinct "codec name · mime
        // type" entries, and is empty if querying MediaCodecList throws.
        LazyColumn(Modifier.weight(1f)) { items(decoders.size) { index -> Text(decoders[index], color = AppColors.textSecondary, modifier = Modifier.padding(vertical = 3.dp)) } }
    }
}

/**
 * Draws one titled panel with a "label: value" line per pair, in list order, at least 220dp wide.
 */
@Composable
private fun DiagBlock(title: String, values: List<Pair<String, String>>) = TvPanel(Modifier.widthIn(min = 220.dp)) {
    Text(title, color = AppColors.textPrimary, style = MaterialTheme.typography.titleLarge)
    values.forEach { (label, value) -> Text("$label: $value", color = AppColors.textSecondary, modifier = Modifier.padding(top = 4.dp)) }
}

/**
 * EPG inspector: shows index totals and timezones, then lists the indexed events of a channel the
 * user picks.
 */
@Composable
fun EpgDiagnosticsScreen(vm: AppViewModel, nav: NavHostController) {
    val server by vm.activeServer.collectAsStateWithLifecycle(); val live by vm.live.collectAsStateWithLifecycle(); val activeServer = server ?: return EmptyState("Sem servidor", "Selecione um servidor.")
    // selectedChannel holds a channel id, or null until a button is pressed.
    val diag by produceState<EpgDiagnostics?>(null, activeServer.id) { value = vm.container.library.epgDiagnostics(activeServer.id) }; var selectedChannel by remember { mutableStateOf<String?>(null) }
    Column(Modifier.fillMaxSize().padding(28.dp)) { Row(verticalAlignment = Alignment.CenterVertically) { TvPageHeader("Diagnóstico de EPG", "Inspecione indexação, timezone e eventos por canal."); Spacer(Modifier.weight(1f)); FocusButton("Voltar") { nav.popBackStack() } }
        // Nothing is drawn here while the diagnostics are still loading. A missing last sync or
        // finish time prints "sem registro".
        diag?.let { Text("Última sync: ${it.lastSync?.finishedAt?.let { finishedAt -> Date(finishedAt) } ?: "sem registro"}"); Text("Programas: ${it.programCount} · canais indexados: ${it.channelCount} · atuais: ${it.currentCount} · futuros: ${it.futureCount}"); Text("Timezone servidor: ${it.timezoneServer ?: "não informado"} · dispositivo: ${it.timezoneDevice}", color = AppColors.textSecondary) }
        Spacer(Modifier.height(14.dp)); Text("Selecione um canal para inspecionar eventos indexados", color = AppColors.textSecondary)
        // Only the first 80 live channels are offered. Keying by id keeps each button's state tied
        // to its channel when the list changes.
        LazyRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) { items(live.take(80), key = { it.id }) { channel -> FocusButton(channel.displayName, { selectedChannel = channel.id }, Modifier.width(180.dp), selected = selectedChannel == channel.id) } }
        // EpgEvents returns Unit, never null, so the fallback text shows only when no channel is
        // selected.
        Spacer(Modifier.height(14.dp)); selectedChannel?.let { EpgEvents(vm, it) } ?: Text("Nenhum canal selecionado.")
        Spacer(Modifier.height(10.dp))
    }
}

/**
 * Lists the EPG events the library flow emits for one channel, or a warning when there are none.
 */
@Composable
private fun EpgEvents(model: AppViewModel, channelId: String) {
    // remember(channelId) creates the flow once per channel. Without it, every recomposition would
    // build a new flow and restart collection. The initial empty list means the warning can show
    // briefly before the first emission.
    val events by remember(channelId) { model.container.library.epg(channelId) }.collectAsState(emptyList())
    if (events.isEmpty()) Text("Nenhuma programação atual/futura vinculada a este canal.", color = AppColors.warning)
    else LazyColumn(Modifier.fillMaxWidth().heightIn(max = 420.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) { items(events, key = { it.id }) { event -> TvPanel { Text("${Date(event.startUtcMillis)} · ${event.title}", color = AppColors.textPrimary); Text(event.description.orEmpty(), color = AppColors.textSecondary, maxLines = 1) } } }
}

/**
 * Mapping review: splits mappings into recognized, suggestions and ignored, adds raw channels with
 * no mapping, and shows one group at a time through tab buttons.
 */
@Composable
fun MappingDiagnosticsScreen(vm: AppViewModel, nav: NavHostController) {
    val server by vm.activeServer.collectAsStateWithLifecycle(); val operation by vm.operation.collectAsStateWithLifecycle(); val activeServer = server ?: return EmptyState("Sem servidor", "Selecione um servidor.")
    // Keyed on both server id and operation, so any change to the operation value triggers a fresh
    // query.
    val mappings by produceState(emptyList<ChannelMappingEntity>(), activeServer.id, operation) { value = vm.container.database.liveDao().mappings(activeServer.id) }
    // Tab index: 0 recognized, 1 suggestions, 2 not recognized, and any other value ignored.
    var filter by remember { mutableIntStateOf(0) }
    // Confidence 90+ counts as recognized, 75–89 as a suggestion.
    val recognized = mappings.filter { it.confidence >= 90 && !it.ignored }; val suggestions = mappings.filter { it.confidence in 75..89 && !it.ignored }; val ignored = mappings.filter { it.ignored }; val mappedIdentities = mappings.map { it.rawStableIdentity }.toSet()
    val raw by produceState(emptyList<RawLiveChannelEntity>(), activeServer.id, operation) { value = vm.container.database.liveDao().rawNow(activeServer.id) }
    // Maps category id to name, so unrecognized channels can show a readable category.
    val categoryNames by produceState(emptyMap<String, String>(), activeServer.id, operation) { value = vm.container.database.liveDao().categoriesNow(activeServer.id).associate { category -> category.categoryId to category.name } }
    // Compares against every mapping, ignored ones included. Non-ignored mappings under 75%
    // confidence appear in no tab, and their raw channels are not listed here either.
    val notRecognized = raw.filter { it.stableIdentity !in mappedIdentities }
    Column(Modifier.fillMaxSize().padding(28.dp)) { Row(verticalAlignment = Alignment.CenterVertically) { TvPageHeader("Diagnóstico dos mapeamentos", "Reconhecidos ${recognized.size} · sugestões ${suggestions.size} · não reconhecidos ${notRecognized.size} · ignorados ${ignored.size}"); Spacer(Modifier.weight(1f)); FocusButton("Voltar") { nav.popBackStack() } }
        Spacer(Modifier.height(12.dp)); Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) { FocusButton("Reconhecidos", { filter = 0 }, Modifier.weight(1f), selected = filter == 0); FocusButton("Sugestões", { filter = 1 }, Modifier.weight(1f), selected = filter == 1); FocusButton("Não reconhecidos", { filter = 2 }, Modifier.weight(1f), selected = filter == 2); FocusButton("Ignorados", { filter = 3 }, Modifier.weight(1f), selected = filter == 3) }
        // Only suggestions get the pick buttons. The category label falls back from the looked-up
        // name to the raw category id, then to "-".
        when (filter) { 0 -> MappingList(vm, recognized, false, activeServer.id); 1 -> MappingList(vm, suggestions, true, activeServer.id); 2 -> LazyColumn(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(6.dp)) { items(notRecognized, key = { it.id }) { raw -> TvPanel { Column { Text(raw.name, color = AppColors.textPrimary); Text("sem categoria confiável · categoria: ${categoryNames[raw.categoryId] ?: raw.categoryId ?: "-"}", color = AppColors.error); Text(raw.stableIdentity, style = MaterialTheme.typography.bodySmall, color = AppColors.textSecondary, maxLines = 1) } } } }; else -> MappingList(vm, ignored, false, activeServer.id) }
        // Triggers a sync for this server; the lists above reload only once the operation value
        // changes.
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) { FocusButton("Sincronizar/reaplicar regras") { vm.sync(activeServer.id) } }
    }
}

/**
 * Declared on ColumnScope so the list can take the remaining height with weight(1f).
 */
@Composable
private fun ColumnScope.MappingList(model: AppViewModel, mappings: List<ChannelMappingEntity>, showPick: Boolean, serverId: String) {
    // Confirm and ignore calls run in this composition's scope and are cancelled if the list
    // leaves composition.
    val coroutine = rememberCoroutineScope(); LazyColumn(Modifier.weight(1f)) { items(mappings, key = { it.id }) { mapping ->
        TvPanel { Text("${mapping.canonicalKey} · ${mapping.confidence}%", color = AppColors.textPrimary); Text("${mapping.source} · ${mapping.rawStableIdentity}", color = AppColors.textSecondary, maxLines = 1) }
        // "Mesmo" confirms the mapping and "Separado" ignores it. This list does not re-query
        // itself; the caller reloads mappings only when the server id or operation changes.
        if (showPick) Row { FocusButton("Mesmo") { coroutine.launch { model.container.library.confirmMapping(mapping) } }; FocusButton("Separado") { coroutine.launch { model.container.library.ignoreMapping(mapping) } } }
    } }
}

package br.com.aldetra.tv.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.NavHostController
import br.com.aldetra.tv.ui.AppViewModel
import br.com.aldetra.tv.ui.components.FocusButton
import br.com.aldetra.tv.ui.components.TvPageHeader
import kotlinx.coroutines.flow.flowOf

// Adult-content settings: collects the profile, server, category and customization state from the
// view model, derives the filtered lists and the parental PIN state, and lays out the header,
// back button and settings list.
@Composable
fun AdultContentScreen(vm: AppViewModel, nav: NavHostController) {
    val profiles by vm.activeProfile.collectAsStateWithLifecycle()
    val activeServer by vm.activeServer.collectAsStateWithLifecycle()
    val liveCategories by vm.liveCategories.collectAsStateWithLifecycle()
    val customCategories by vm.customCategories.collectAsStateWithLifecycle()
    val liveChannels by vm.live.collectAsStateWithLifecycle()
    
    // Keyed on the server id so the flow is rebuilt only when the server changes; with no server
    // it yields an empty list.
    val movieCatsFlow = remember(activeServer?.id) { activeServer?.let { vm.container.library.movieCategories(it.id) } ?: flowOf(emptyList()) }
    val seriesCatsFlow = remember(activeServer?.id) { activeServer?.let { vm.container.library.seriesCategories(it.id) } ?: flowOf(emptyList()) }
    val serverMovieCats by movieCatsFlow.collectAsState(initial = emptyList())
    val serverSeriesCats by seriesCatsFlow.collectAsState(initial = emptyList())
    // Drop the catch-all "all" categories from the selectable lists
    val vodCats = remember(serverMovieCats) { serverMovieCats.filter { it.name.trim().lowercase() !in setOf("todos", "todas", "all", "all movies", "todos os filmes") } }
    val seriesCats = remember(serverSeriesCats) { serverSeriesCats.filter { it.name.trim().lowercase() !in setOf("todos", "todas", "all", "all series", "todas as séries", "todas as series") } }

    val channels by vm.channelCustomizations.collectAsStateWithLifecycle()
    val pinManager = vm.container.pinManager
    val context = LocalContext.current
    val device by vm.technical.collectAsStateWithLifecycle()
    val sessionUnlocks by vm.parentalSessionUnlocks.collectAsStateWithLifecycle()
    // Unlocks are tracked per profile, so a PIN entered under one profile does not unlock another;
    // profile id 7 gives "7:PARENTAL_ADMIN", and no active profile shares the "default" key.
    val accessKey = remember(profiles?.id) { "${profiles?.id ?: "default"}:PARENTAL_ADMIN" }
    val unlockedCurrentSession = accessKey in sessionUnlocks
    // Read once on first composition and never re-read here, so whatever sets or clears the PIN
    // must also update this state for the screen to change.
    val hasPin = remember { mutableStateOf(pinManager.hasPin()) }
    val pin = remember { mutableStateOf("") }
    val confirmPin = remember { mutableStateOf("") }
    val searchQuery = remember { mutableStateOf("") }

    // If two customizations share a logicalChannelId, the last one wins.
    val customizationsMap = remember(channels) { channels.associateBy { it.logicalChannelId } }
    
    // A channel matches if either its custom name or its original name contains the query, so
    // renamed channels stay findable by either name; a blank query returns the unfiltered list.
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
            // Passing this LazyListScope lets the helper emit its items straight into this column.
            buildSettingsList(vodCats, seriesCats, filteredChannels, hasPin, pin, confirmPin, pinManager, context, vm, device, unlockedCurrentSession, customCategories, accessKey, profiles, liveCategories, activeServer, searchQuery, customizationsMap, this)
        }
    }
}

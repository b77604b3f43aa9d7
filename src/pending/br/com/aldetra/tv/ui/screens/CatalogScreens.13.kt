package br.com.aldetra.tv.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.NavHostController
import br.com.aldetra.tv.database.SeriesItemEntity
import br.com.aldetra.tv.ui.AppViewModel
import br.com.aldetra.tv.ui.components.FocusButton
import br.com.aldetra.tv.ui.components.LoadingState
import br.com.aldetra.tv.ui.components.ParentalGateDialog
import br.com.aldetra.tv.ui.theme.AppColors
import coil3.compose.AsyncImage
import kotlin.collections.associateBy
import kotlin.collections.firstOrNull

@Composable
fun SeriesDetailScreen(vm: AppViewModel, nav: NavHostController, itemId: String) {
    // The series row is published before the episode refresh runs, so the header can show while
    // episodes are still being fetched. Both steps run again whenever itemId changes.
    val series by produceState<SeriesItemEntity?>(null, itemId) {
        value = vm.container.library.seriesItem(itemId)
        vm.container.library.refreshSeriesEpisodes(itemId)
    }
    // Remembered per itemId so the episodes flow is not recreated on every recomposition.
    val episodes by remember(itemId) { vm.container.library.episodes(itemId) }.collectAsState(emptyList())
    series?.let { item ->
        val profile by vm.activeProfile.collectAsStateWithLifecycle()
        val favorites by vm.favorites.collectAsStateWithLifecycle()
        val progress by vm.episodeProgress.collectAsStateWithLifecycle()
        // The key pairs the server with the category. A series without a category gets no key and
        // is never gated.
        val categoryKey = item.categoryId?.let { "${item.serverId}:$it" }
        val protectionState by produceState(ProtectionCheck(), profile?.id, categoryKey) {
            val currentProfile = profile
            // With no active profile, no category or no PIN set, the check finishes as loaded and
            // not blocked, without a library lookup.
            value = if (currentProfile == null || categoryKey == null || !vm.container.pinManager.hasPin()) ProtectionCheck(true, false) else ProtectionCheck(true, vm.container.library.isBlocked(currentProfile.id, "SERIES_CATEGORY", categoryKey))
        }
        val sessionUnlocks by vm.parentalSessionUnlocks.collectAsStateWithLifecycle()
        // Session unlocks are keyed by profile, so unlocking a category for one profile leaves it
        // locked for the others.
        val categoryUnlocked = categoryKey == null || sessionUnlocks.contains(parentalSessionKey(profile?.id, "SERIES_CATEGORY", categoryKey))
        // This returns before any series content is composed, so protected details never flash
        // while the check is pending.
        if (!protectionState.loaded) {
            LoadingState("Verificando controle parental...")
            return
        }
        if (protectionState.blocked && !categoryUnlocked) {
            Box(Modifier.fillMaxSize().background(AppColors.background), contentAlignment = Alignment.Center) { Text("Conteúdo protegido por PIN", color = AppColors.textSecondary, style = MaterialTheme.typography.headlineSmall) }
            // Dismissing the dialog leaves the screen. A correct PIN records a session unlock,
            // which updates sessionUnlocks and lets this screen recompose past the gate.
            ParentalGateDialog(true, vm.container.pinManager, "Categoria protegida", "Digite o PIN para abrir esta série.", { nav.popBackStack() }, { categoryKey?.let { vm.unlockParentalSession(parentalSessionKey(profile?.id, "SERIES_CATEGORY", it)) } })
            return
        }
        val isFav = favorites.any { it.type == "SERIES" && it.itemId == item.id }
        val selectedProgress = remember(episodes) { episodes.map { it.id }.toSet() }
        val progressByEpisode = remember(progress, selectedProgress) { progress.filter { selectedProgress.contains(it.itemId) }.associateBy { it.itemId } }
        // This takes the first progress entry in list order that belongs to this series' episodes.
        val latestProgress = remember(progress, selectedProgress) { progress.firstOrNull { selectedProgress.contains(it.itemId) } }
        // Resume a partly watched episode, or start the one after a completed episode.
        val continueEpisode = remember(episodes, latestProgress) {
            // Returns null if the saved episode is no longer in the episode list.
            latestProgress?.let { saved ->
                val current = episodes.indexOfFirst { it.id == saved.itemId }
                if (current < 0) null
                else when {
                    // Watched partway: resume that episode at the saved position.
                    !saved.completed && saved.positionMs > 0L -> episodes[current] to saved.positionMs
                    // Completed: start the next episode in list order at 0. After the last episode
                    // this yields null, so no continue button is shown.
                    saved.completed -> episodes.getOrNull(current + 1)?.let { it to 0L }
                    else -> null
                }
            }
        }
        // Keying on the continue episode's id resets the season when that episode changes.
        // Otherwise it falls back to the lowest season, or 1 when there are no episodes.
        var selectedSeason by remember(episodes, continueEpisode?.first?.id) { mutableIntStateOf(continueEpisode?.first?.seasonNumber ?: episodes.minOfOrNull { it.seasonNumber } ?: 1) }
        val seasons = episodes.map { it.seasonNumber }.distinct().sorted()
        val filtered = episodes.filter { it.seasonNumber == selectedSeason }
        Column(Modifier.fillMaxSize().padding(30.dp)) {
            Row(Modifier.fillMaxWidth()) {
                AsyncImage(item.cover, item.name, modifier = Modifier.width(142.dp).aspectRatio(2f / 3f), contentScale = ContentScale.Fit)
                Spacer(Modifier.width(22.dp))
                Column(Modifier.weight(1f)) {
                    Text(item.name, style = MaterialTheme.typography.headlineLarge)
                    Text(listOfNotNull(item.releaseDate, item.genre, item.rating).joinToString(" · "), color = AppColors.textSecondary)
                    item.plot?.let { Text(it, Modifier.padding(top = 8.dp), maxLines = 4) }
                    Spacer(Modifier.height(10.dp))
                    Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                        continueEpisode?.let { (episode, positionMs) -> FocusButton(if (positionMs > 0L) "Continuar T${episode.seasonNumber} · E${episode.episodeNumber} · ${formatDuration(positionMs)}" else "Continuar T${episode.seasonNumber} · E${episode.episodeNumber}", { nav.navigate("player/EPISODE/${episode.id}") }) }
                        FocusButton(if (isFav) "Favoritado" else "Favoritar", { vm.toggleFavorite("SERIES", item.id) }, selected = isFav)
                    }
                }
            }
            Spacer(Modifier.height(16.dp))
            LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                items(seasons) { season ->
                    FocusButton("Temporada $season", { selectedSeason = season }, selected = season == selectedSeason)
                }
            }
            Spacer(Modifier.height(10.dp))
            if (filtered.isEmpty()) Text("Nenhum episódio retornado.", color = AppColors.textSecondary) else LazyColumn(Modifier.weight(1f), contentPadding = PaddingValues(vertical = 4.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                items(filtered, key = { it.id }) { episode ->
                    val saved = progressByEpisode[episode.id]
                    // A saved position of 0 shows only the episode number.
                    val label = if (saved != null && saved.positionMs > 0L) "E${episode.episodeNumber} · ${formatDuration(saved.positionMs)}" else "E${episode.episodeNumber}"
                    FocusButton(label, { nav.navigate("player/EPISODE/${episode.id}") })
                }
            }
        }
    } ?: LoadingState("Carregando série...")
}

package br.com.aldetra.tv.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.NavHostController
import br.com.aldetra.tv.database.PlaybackProgressEntity
import br.com.aldetra.tv.database.VodItemEntity
import br.com.aldetra.tv.ui.AppViewModel
import br.com.aldetra.tv.ui.components.ParentalGateDialog
import br.com.aldetra.tv.ui.components.LoadingState
import br.com.aldetra.tv.ui.theme.AppColors

@Composable
fun MovieDetailScreen(
    vm: AppViewModel,
    nav: NavHostController,
    itemId: String,
) {
    // Details are refreshed before the movie is read, so the screen shows the updated entry. It
    // reloads when itemId changes.
    val item by produceState<VodItemEntity?>(null, itemId) {
        vm.container.library.refreshVodDetails(itemId)
        value = vm.container.library.movie(itemId)
    }
    val profile by vm.activeProfile.collectAsStateWithLifecycle()
    val favorites by vm.favorites.collectAsStateWithLifecycle()
    // This stays null when there is no active profile. It reloads when the profile changes.
    val progressState = produceState<PlaybackProgressEntity?>(null, itemId, profile?.id) {
        value = profile?.id?.let { id -> vm.container.database.userDataDao().progress(id, "VOD", itemId) }
    }
    val movie = item ?: return LoadingState("Carregando filme...")
    val isFavorite = favorites.any { it.type == "VOD" && it.itemId == movie.id }
    // Parental blocks are stored per server, so the category is scoped by its server id.
    val scopedCategoryId = movie.categoryId?.let { "${movie.serverId}:$it" }
    // The check starts as not loaded. It is never blocked when there is no profile, the movie has
    // no category, or no PIN has been set.
    val protection by produceState(ProtectionCheck(), profile?.id, scopedCategoryId) {
        value = if (profile == null || scopedCategoryId == null || !vm.container.pinManager.hasPin()) {
            ProtectionCheck(
                loaded = true,
                blocked = false,
            )
        } else {
            ProtectionCheck(
                loaded = true,
                blocked = vm.container.library.isBlocked(profile!!.id, "VOD_CATEGORY", scopedCategoryId),
            )
        }
    }
    val sessionUnlocks by vm.parentalSessionUnlocks.collectAsStateWithLifecycle()
    // A movie without a category counts as unlocked. Unlocks are keyed by profile, so unlocking
    // for one profile does not unlock it for another.
    val unlocked = scopedCategoryId?.let { parentalSessionKey(profile?.id, "VOD_CATEGORY", it) in sessionUnlocks } ?: true
    // The detail content is never shown until the parental check has finished, so a blocked movie
    // cannot appear before the PIN gate.
    if (!protection.loaded) return LoadingState("Verificando controle parental...")
    if (protection.blocked && !unlocked) {
        Box(
            modifier = Modifier.fillMaxSize().background(AppColors.background),
            contentAlignment = Alignment.Center,
        ) {
            Text(
                "Conteúdo protegido por PIN",
                color = AppColors.textSecondary,
                style = MaterialTheme.typography.headlineSmall,
            )
        }
        // Cancelling leaves the screen. A correct PIN adds the session key, and the next
        // recomposition passes the gate.
        ParentalGateDialog(
            visible = true,
            pinManager = vm.container.pinManager,
            title = "Categoria protegida",
            message = "Digite o PIN para abrir este filme.",
            onDismiss = { nav.popBackStack() },
            onUnlocked = {
                scopedCategoryId?.let { vm.unlockParentalSession(parentalSessionKey(profile?.id, "VOD_CATEGORY", it)) }
            },
        )
        return
    }
    BoxWithConstraints(
        modifier = Modifier.fillMaxSize().background(AppColors.background),
    ) {
        movie.movieDetailContent(nav, vm, isFavorite, progressState, this)
    }
}

private data class ProtectionCheck(
    val loaded: Boolean = false,
    val blocked: Boolean = false,
)

internal data class Rail(
    val title: String,
    val posterShape: Boolean,
    val items: List<CatalogItem>,
)

internal data class PlayerRequest(
    val url: String,
    val title: String,
    val backdrop: String,
    val headers: Map<String, String>,
    val startPositionMs: Long,
    val seekBySeconds: Int,
    val continueNextCandidate: ContentCandidate?,
    val episodeButtonCandidate: ContentCandidate?,
    val episodeType: String?,
    val episodeItemId: String?,
)

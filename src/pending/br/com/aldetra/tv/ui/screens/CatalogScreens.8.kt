package br.com.aldetra.tv.ui.screens

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.produceState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.NavHostController
import br.com.aldetra.tv.database.UserProfileEntity
import br.com.aldetra.tv.database.VodItemEntity
import br.com.aldetra.tv.player.PlayerStatus
import br.com.aldetra.tv.player.SmartPlayerController
import br.com.aldetra.tv.ui.AppViewModel
import br.com.aldetra.tv.ui.components.KeepScreenOnDuringPlayback
import br.com.aldetra.tv.ui.components.LoadingState
import br.com.aldetra.tv.ui.components.MobilePipButton
import br.com.aldetra.tv.ui.components.MobileRemotePlayerView
import br.com.aldetra.tv.ui.components.ParentalGateDialog
import br.com.aldetra.tv.ui.components.rememberMobilePipMode
import br.com.aldetra.tv.ui.theme.AppColors

@Composable
fun VodPlayerScreen(vm: AppViewModel, nav: NavHostController, itemId: String, restart: Boolean = false) {
    KeepScreenOnDuringPlayback()
    val playerController = vm.container.player
    val playerState by playerController.state.collectAsStateWithLifecycle()
    val profile by vm.activeProfile.collectAsStateWithLifecycle()
    val item by produceState<VodItemEntity?>(null, itemId) { value = vm.container.library.movie(itemId) }
    // Category ids are scoped by server, so the same id on two servers is locked separately.
    val scopedCategoryId = item?.categoryId?.let { "${item!!.serverId}:$it" }
    // This is recomputed when the profile or scoped category changes. With no profile, no category
    // or no PIN set, nothing is treated as blocked.
    val protectionCheck by produceState(ProtectionCheck(), profile?.id, scopedCategoryId) {
        val currentProfile = profile
        if (currentProfile == null || scopedCategoryId == null || !vm.container.pinManager.hasPin()) {
            value = ProtectionCheck(loaded = true, blocked = false)
            return@produceState
        }
        value = ProtectionCheck(
            loaded = true,
            blocked = vm.container.library.isBlocked(currentProfile.id, "VOD_CATEGORY", scopedCategoryId)
        )
    }
    val sessionUnlocks by vm.parentalSessionUnlocks.collectAsStateWithLifecycle()
    // A movie without a category counts as unlocked.
    val parentalUnlocked = scopedCategoryId?.let { categoryId ->
        parentalSessionKey(profile?.id, "VOD_CATEGORY", categoryId) in sessionUnlocks
    } ?: true
    // Playback waits until the movie and its protection check have both loaded. A blocked category
    // plays only after this session's unlock for this profile.
    val canPlay = item != null && protectionCheck.loaded && (!protectionCheck.blocked || parentalUnlocked)

    // Keyed on canPlay, so playback starts once the PIN gate opens. The second argument is the
    // inverse of restart.
    LaunchedEffect(itemId, restart, canPlay) { if (canPlay) playerController.playVod(itemId, !restart) }
    // Leaving the screen by any route stops playback, not just the back key.
    DisposableEffect(Unit) { onDispose { playerController.stopPlayback() } }
    BackHandler { exitVodPlayer(playerController, nav) }

    when {
        item == null || !protectionCheck.loaded -> LoadingState("Carregando filme...")
        // Nothing has started playing here, so the dismiss callback only pops back without
        // stopping the player.
        protectionCheck.blocked && !parentalUnlocked -> {
            Box(Modifier.fillMaxSize().background(AppColors.background), contentAlignment = Alignment.Center) {
                Text("Conteúdo protegido por PIN", color = AppColors.textSecondary, style = MaterialTheme.typography.headlineSmall)
            }
            ParentalGateDialog(
                true,
                vm.container.pinManager,
                "Categoria protegida",
                "Digite o PIN para assistir a este filme.",
                { popVodBack(nav) },
                { unlockVodCategory(scopedCategoryId, vm, profile) }
            )
        }
        else -> {
            val isMobileInPip = rememberMobilePipMode()
            Box(
                Modifier.fillMaxSize().background(Color.Black),
                contentAlignment = Alignment.TopStart
            ) {
                MobileRemotePlayerView(playerController.player, isMobileInPip, Modifier.fillMaxSize())
                if (!isMobileInPip) MobilePipButton(Modifier.align(Alignment.TopEnd))
                // The error text is hidden in picture-in-picture, where only the video surface is
                // shown.
                if (!isMobileInPip && playerState.status is PlayerStatus.Failed) {
                    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                        Text(
                            (playerState.status as PlayerStatus.Failed).message,
                            color = AppColors.error,
                            style = MaterialTheme.typography.headlineMedium
                        )
                    }
                }
            }
        }
    }
}

private fun exitVodPlayer(playerController: SmartPlayerController, controller: NavHostController) {
    // Playback stops before the pop, so it doesn't keep running during the navigation.
    playerController.stopPlayback()
    controller.popBackStack()
}

private fun popVodBack(controller: NavHostController) {
    controller.popBackStack()
}

private fun unlockVodCategory(
    scopedCategoryId: String?,
    model: AppViewModel,
    profile: UserProfileEntity?
) {
    // With no category there is no session key to store, so this does nothing.
    if (scopedCategoryId != null) {
        model.unlockParentalSession(parentalSessionKey(profile?.id, "VOD_CATEGORY", scopedCategoryId))
    }
}

package br.com.aldetra.tv.ui.screens

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.NavHostController
import br.com.aldetra.tv.core.PlaybackType
import br.com.aldetra.tv.database.EpisodeEntity
import br.com.aldetra.tv.database.SeriesItemEntity
import br.com.aldetra.tv.player.PlayerStatus
import br.com.aldetra.tv.ui.AppViewModel
import br.com.aldetra.tv.ui.components.KeepScreenOnDuringPlayback
import br.com.aldetra.tv.ui.components.MobilePipButton
import br.com.aldetra.tv.ui.components.MobileRemotePlayerView
import br.com.aldetra.tv.ui.components.ParentalGateDialog
import br.com.aldetra.tv.ui.components.LoadingState
import br.com.aldetra.tv.ui.components.rememberMobilePipMode
import br.com.aldetra.tv.ui.theme.AppColors
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first

private data class ProtectionCheck(val loaded: Boolean = false, val blocked: Boolean = false)

@Composable
fun EpisodePlayerScreen(vm: AppViewModel, nav: NavHostController, itemId: String) {
    KeepScreenOnDuringPlayback()
    val player = vm.container.player
    val state by player.state.collectAsStateWithLifecycle()
    val technical by vm.technical.collectAsStateWithLifecycle()
    val activeProfile by vm.activeProfile.collectAsStateWithLifecycle()
    val episode by produceState<EpisodeEntity?>(null, itemId) { value = vm.container.library.episode(itemId) }
    val series by produceState<SeriesItemEntity?>(null, episode?.seriesId) {
        value = episode?.seriesId?.let { vm.container.library.seriesItem(it) }
    }
    /**
     * The next episode is the entry after this one in the series list. It is null for the last
     * entry or when this id is not found.
     */
    val nextEpisode by produceState<EpisodeEntity?>(null, episode?.seriesId, itemId) {
        val current = episode
        if (current == null) {
            value = null
        } else {
            val episodes = vm.container.library.episodes(current.seriesId).first()
            val currentIndex = episodes.indexOfFirst { it.id == itemId }
            value = if (currentIndex >= 0) episodes.getOrNull(currentIndex + 1) else null
        }
    }
    /**
     * Prefixing the server id keeps equal category ids from different servers from sharing one
     * block or unlock entry.
     */
    val scopedParentalId = series?.categoryId?.let { "${series!!.serverId}:$it" }
    /**
     * Starts as not loaded, so playback waits for this check. No profile, no category or no PIN
     * set means nothing is blocked.
     */
    val protection = produceState(ProtectionCheck(), activeProfile?.id, scopedParentalId) {
        if (activeProfile == null || scopedParentalId == null || !vm.container.pinManager.hasPin()) {
            value = ProtectionCheck(loaded = true, blocked = false)
        } else {
            value = ProtectionCheck(
                loaded = true,
                blocked = vm.container.library.isBlocked(activeProfile!!.id, "SERIES_CATEGORY", scopedParentalId)
            )
        }
    }
    val parentalUnlocks by vm.parentalSessionUnlocks.collectAsStateWithLifecycle()
    /**
     * Without a scoped category there is nothing to unlock, so this counts as unlocked.
     */
    val isParentalUnlocked = scopedParentalId?.let { parentalUnlocks.contains(parentalSessionKey(activeProfile?.id, "SERIES_CATEGORY", it)) } ?: true
    /**
     * Playback needs episode, series and a finished protection check. A blocked category also
     * needs a session unlock.
     */
    val canPlay = episode != null && series != null && protection.value.loaded && (!protection.value.blocked || isParentalUnlocked)
    var started by remember(itemId) { mutableStateOf(false) }
    var advancing by remember(itemId) { mutableStateOf(false) }
    var currentPositionMs by remember(itemId) { mutableLongStateOf(0L) }
    var playerDurationMs by remember(itemId) { mutableLongStateOf(0L) }
    val nextFocusRequester = remember(itemId) { FocusRequester() }

    // Navigates once to the next episode, replacing the current one on the back stack.
    fun advanceToNext() {
        val next = nextEpisode ?: return
        // Both the autoplay effect and the button call this, so the flag stops a second
        // navigation.
        if (advancing) return
        advancing = true
        nav.navigate(Routes.PlayEpisode.build(next.id)) {
            // Removing the current episode from the back stack makes Back leave the series
            // playback instead of stepping through earlier episodes.
            popUpTo(Routes.PlayEpisode.build(itemId)) { inclusive = true }
        }
    }

    /**
     * The started flag makes playEpisode run once per itemId, even if canPlay flips again later.
     */
    LaunchedEffect(itemId, canPlay) { if (canPlay && !started) { player.playEpisode(itemId, true); started = true } }
    LaunchedEffect(itemId, started) {
        if (started) {
            while (true) {
                // Sampling only while the player holds this item keeps another item's position out
                // of the countdown.
                if (player.state.value.itemId == itemId) {
                    currentPositionMs = player.player.currentPosition.coerceAtLeast(0L)
                    // An unknown or non-positive duration becomes 0, which hides the next-episode
                    // prompt.
                    playerDurationMs = player.player.duration.takeIf { it > 0L } ?: 0L
                }
                delay(500)
            }
        }
    }
    LaunchedEffect(state.status, state.itemId, started, technical.autoplayNextEpisode, nextEpisode?.id) {
        // Idle after this episode was started, with the same item and EPISODE type, is treated as
        // the episode having ended.
        if (started && !advancing && technical.autoplayNextEpisode && nextEpisode != null && state.itemId == itemId && state.playbackType == PlaybackType.EPISODE && state.status is PlayerStatus.Idle) {
            advanceToNext()
        }
    }
    DisposableEffect(itemId) {
        onDispose {
            // If the player already holds another item, such as the next episode, it is left
            // running.
            if (player.state.value.itemId == itemId) player.stop(persistCurrent = true)
        }
    }
    BackHandler {
        if (player.state.value.itemId == itemId) player.stop(persistCurrent = true)
        nav.popBackStack()
    }
    /**
     * Returning here keeps the player view off screen until loading and the protection check
     * finish.
     */
    if (episode == null || series == null || !protection.value.loaded) {
        LoadingState("Carregando episódio...")
        return
    }
    if (protection.value.blocked && !isParentalUnlocked) {
        Box(modifier = Modifier.fillMaxSize().background(AppColors.background), contentAlignment = Alignment.Center) {
            Text(text = "Conteúdo protegido por PIN", color = AppColors.textSecondary, style = MaterialTheme.typography.headlineSmall)
        }
        ParentalGateDialog(
            true,
            vm.container.pinManager,
            "Categoria protegida",
            "Digite o PIN para assistir a este episódio.",
            { nav.popBackStack() },
            {
                scopedParentalId?.let { scopedId ->
                    vm.unlockParentalSession(parentalSessionKey(activeProfile?.id, "SERIES_CATEGORY", scopedId))
                }
            }
        )
        return
    }
    /**
     * For example, duration 2,700,000 ms at position 2,655,000 ms leaves 45,000 ms, so the prompt
     * shows "45s".
     */
    val remainingMs = (playerDurationMs - currentPositionMs).coerceAtLeast(0L)
    // The next-episode prompt appears during the last minute of playback.
    val shouldShowNext = !advancing && nextEpisode != null && playerDurationMs > 0L && remainingMs <= 60_000L && state.itemId == itemId
    /**
     * The short delay lets the button compose before focus moves to it. runCatching absorbs the
     * failure if the requester is still unattached.
     */
    LaunchedEffect(shouldShowNext) { if (shouldShowNext) { delay(120); runCatching { nextFocusRequester.requestFocus() } } }
    val mobilePipMode = rememberMobilePipMode()
    Box(modifier = Modifier.fillMaxSize().background(Color.Black), contentAlignment = Alignment.TopStart) {
        MobileRemotePlayerView(player.player, mobilePipMode, Modifier.fillMaxSize())
        if (!mobilePipMode) MobilePipButton(modifier = Modifier.align(Alignment.TopEnd))
        if (!mobilePipMode && state.status is PlayerStatus.Failed) Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            Text(text = (state.status as PlayerStatus.Failed).message, color = AppColors.error)
        }
        if (shouldShowNext && !mobilePipMode) {
            Surface(
                modifier = Modifier.align(Alignment.BottomEnd).padding(end = 36.dp, bottom = 36.dp).widthIn(min = 330.dp, max = 470.dp),
                shape = MaterialTheme.shapes.large,
                color = AppColors.surface.copy(alpha = 0.78f),
                tonalElevation = 4.dp,
                shadowElevation = 8.dp
            ) {
                Column(modifier = Modifier.padding(20.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    Text(
                        text = if (technical.autoplayNextEpisode) "Próximo episódio em ${remainingMs / 1000}s" else "Próximo episódio",
                        color = AppColors.textSecondary,
                        style = MaterialTheme.typography.bodySmall
                    )
                    Button(onClick = { advanceToNext() }, modifier = Modifier.focusRequester(nextFocusRequester)) {
                        Text(text = "Assistir próximo")
                    }
                }
            }
        }
    }
}

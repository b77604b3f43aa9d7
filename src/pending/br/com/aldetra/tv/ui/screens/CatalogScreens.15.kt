package br.com.aldetra.tv.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.foundation.layout.Spacer
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController
import br.com.aldetra.tv.database.EpisodeEntity
import br.com.aldetra.tv.database.FavoriteEntity
import br.com.aldetra.tv.database.PlaybackProgressEntity
import br.com.aldetra.tv.database.SeriesItemEntity
import br.com.aldetra.tv.database.ServerProfileEntity
import br.com.aldetra.tv.database.UserProfileEntity
import br.com.aldetra.tv.database.VodCategoryEntity
import br.com.aldetra.tv.database.VodItemEntity
import br.com.aldetra.tv.player.SmartPlayerController
import br.com.aldetra.tv.player.SmartPlayerState
import br.com.aldetra.tv.repository.TechnicalSettings
import br.com.aldetra.tv.ui.AppViewModel
import br.com.aldetra.tv.ui.CatalogUiState
import br.com.aldetra.tv.ui.Routes
import br.com.aldetra.tv.ui.components.FocusButton
import br.com.aldetra.tv.ui.theme.AppColors

private fun episodePlayerScreenLambda429(state: MutableState<Boolean>): Boolean = state.value

private fun episodePlayerScreenLambda430(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun episodePlayerScreenLambda432(state: MutableState<Boolean>): Boolean = state.value

private fun episodePlayerScreenLambda433(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun episodePlayerScreenLambda435(state: MutableLongState): Long = state.longValue

private fun episodePlayerScreenLambda438(state: MutableLongState): Long = state.longValue

// Abre o próximo episódio uma única vez, substituindo o player atual na pilha.
internal fun episodePlayerScreenAdvanceToNext(
    navController: NavHostController,
    nextEpisodeState: State<EpisodeEntity?>,
    advancingState: MutableState<Boolean>,
    currentEpisodeId: String
) {
    // With no next episode this returns before the flag is set, so a later call can still advance
    // once an episode arrives.
    val nextEpisode = episodePlayerScreenLambda422(nextEpisodeState) ?: return
    // The countdown and the button can both call this. The flag makes only the first call navigate
    // and every later call a no-op.
    if (episodePlayerScreenLambda432(advancingState)) return
    episodePlayerScreenLambda433(advancingState, true)
    // The flag is set before navigating, so a second call made during the transition also returns.
    navController.navigate(Routes.episodePlayer(nextEpisode.id)) {
        // Removing the current episode's player entry (inclusive) means Back from the next episode
        // skips the previous one. launchSingleTop keeps a second copy of the target route off the
        // stack.
        popUpTo(Routes.episodePlayer(currentEpisodeId)) { inclusive = true }
        launchSingleTop = true
    }
}

internal fun episodePlayerScreenLambda450Lambda449(
    playerController: SmartPlayerController,
    episodeId: String,
    navController: NavHostController
) {
    // Playback is stopped only if the controller is on this episode, and before the pop, so a
    // player that has moved to another item keeps playing.
    playerController.stopPlaybackIfItem(episodeId)
    navController.popBackStack()
}

internal fun episodePlayerScreenLambda454Lambda453(navController: NavHostController) {
    navController.popBackStack()
}

internal fun episodePlayerScreenLambda457Lambda456(
    categoryId: String?,
    model: AppViewModel,
    profileState: State<UserProfileEntity?>
) {
    // Without a category there is nothing to unlock. With no profile loaded, the key is built with
    // a null profile id.
    if (categoryId != null) {
        val profile = episodePlayerScreenLambda416(profileState)
        // The key combines the profile id, the "SERIES_CATEGORY" scope and the category id, so the
        // unlock applies only to this category for this profile.
        model.unlockParentalSession(parentalSessionKey(profile?.id, "SERIES_CATEGORY", categoryId))
    }
}

@Composable
internal fun episodePlayerScreenLambda464Lambda463(
    countdownMs: Long,
    nextEpisodeState: State<EpisodeEntity?>,
    advancingState: MutableState<Boolean>,
    navController: NavHostController,
    currentEpisodeId: String,
    nextButtonRequester: FocusRequester,
    settingsState: State<TechnicalSettings>
) {
    Column(
        modifier = Modifier.padding(20.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Text(
            "A seguir",
            color = AppColors.primary,
            style = MaterialTheme.typography.labelLarge
        )
        Spacer(Modifier.height(5.dp))
        // The !! calls throw if the next episode is null. This panel may only be composed while
        // the next-episode state holds a value.
        val seasonNumber = episodePlayerScreenLambda422(nextEpisodeState)!!.seasonNumber
        val episodeNumber = episodePlayerScreenLambda422(nextEpisodeState)!!.episodeNumber
        // For example, season 2, episode 5 gives "T2 · E5  " followed by the title. There are two
        // spaces before the title.
        val nextTitle = "T" + seasonNumber + " · E" + episodeNumber + "  " +
            episodePlayerScreenLambda422(nextEpisodeState)!!.title
        Text(
            nextTitle,
            color = AppColors.textPrimary,
            maxLines = 2,
            style = MaterialTheme.typography.titleMedium
        )
        Spacer(Modifier.height(5.dp))
        // The countdown text appears only when autoplay is on. Otherwise the panel just offers the
        // button.
        val statusText = if (episodePlayerScreenLambda415(settingsState).autoplayNextEpisode)
            "Reprodução automática em " + formatDuration(countdownMs)
        else
            "Próximo episódio disponível"
        Text(
            statusText,
            color = AppColors.textSecondary,
            style = MaterialTheme.typography.bodySmall
        )
        Spacer(Modifier.height(14.dp))
        FocusButton(
            text = "Próximo episódio",
            onClick = {
                episodePlayerScreenAdvanceToNext(navController, nextEpisodeState, advancingState, currentEpisodeId)
            },
            modifier = Modifier.fillMaxWidth(),
            requester = nextButtonRequester
        )
    }
}

internal fun formatDuration(ms: Long): String {
    // Integer division drops the leftover milliseconds. For example, 125 400 ms becomes 125 s,
    // which shows as "02:05".
    val seconds = ms / 1000
    // Minutes are not wrapped into hours, so 3 725 000 ms shows as "62:05".
    return "%02d:%02d".format(seconds / 60L, seconds % 60L)
}

private fun moviesScreenLambda0(state: State<ServerProfileEntity?>) = state.value

private fun moviesScreenLambda1(state: State<UserProfileEntity?>) = state.value

private fun moviesScreenLambda2(state: State<TechnicalSettings>) = state.value

private fun moviesScreenLambda3(state: State<CatalogUiState<VodItemEntity>>) = state.value

private fun moviesScreenLambda4(state: State<List<VodCategoryEntity>>) = state.value

private fun moviesScreenLambda5(state: State<List<String>>) = state.value

private fun moviesScreenLambda6(state: State<Set<String>>) = state.value

private fun moviesScreenLambda9(state: MutableState<String>, value: String) {
    state.value = value
}

private fun moviesScreenLambda24(state: MutableState<String>, value: String) {
    state.value = value
}

internal fun moviesScreenLambda27(state: MutableState<CatalogSidePanel>, panel: CatalogSidePanel) {
    state.value = panel
}

internal fun moviesScreenLambda31(state: MutableState<String>, value: String) {
    state.value = value
}

internal fun moviesScreenLambda35(state: MutableIntState, value: Int) {
    state.intValue = value
}

internal fun moviesScreenLambda39(state: MutableIntState, value: Int) {
    state.intValue = value
}

private fun movieDetailScreenLambda138(state: State<VodItemEntity?>) = state.value

private fun movieDetailScreenLambda139(state: State<UserProfileEntity?>) = state.value

private fun movieDetailScreenLambda140(state: State<List<FavoriteEntity>>) = state.value

private fun movieDetailScreenLambda142(state: State<PlaybackProgressEntity?>) = state.value

private fun movieDetailScreenLambda147(state: State<ProtectionCheck>) = state.value

private fun movieDetailScreenLambda148(state: State<Set<String>>) = state.value

private fun vodPlayerScreenLambda189(state: State<SmartPlayerState>) = state.value

private fun vodPlayerScreenLambda190(state: State<UserProfileEntity?>) = state.value

private fun vodPlayerScreenLambda192(state: State<VodItemEntity?>) = state.value

private fun vodPlayerScreenLambda195(state: State<ProtectionCheck>) = state.value

private fun vodPlayerScreenLambda196(state: State<Set<String>>) = state.value

internal fun vodPlayerScreenLambda201Lambda200(
    controller: SmartPlayerController,
    disposableEffectScope: DisposableEffectScope
): DisposableEffectResult = disposableEffectScope.onDispose {
    // Leaving the screen pauses playback rather than stopping it, so the controller keeps its
    // current item.
    controller.pause()
}

private fun seriesScreenLambda215(state: State<ServerProfileEntity?>) = state.value

private fun seriesScreenLambda216(state: State<UserProfileEntity?>) = state.value

private fun seriesScreenLambda217(state: State<TechnicalSettings>) = state.value

private fun seriesScreenLambda218(state: State<CatalogUiState<SeriesItemEntity>>) = state.value

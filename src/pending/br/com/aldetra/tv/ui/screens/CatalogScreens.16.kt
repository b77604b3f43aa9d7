package br.com.aldetra.tv.ui.screens

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.navigation.NavHostController
import br.com.aldetra.tv.database.EpisodeEntity
import br.com.aldetra.tv.database.FavoriteEntity
import br.com.aldetra.tv.database.PlaybackProgressEntity
import br.com.aldetra.tv.database.SeriesCategoryEntity
import br.com.aldetra.tv.database.SeriesItemEntity
import br.com.aldetra.tv.database.UserProfileEntity
import br.com.aldetra.tv.database.VodItemEntity
import br.com.aldetra.tv.player.SmartPlayerController
import br.com.aldetra.tv.player.SmartPlayerState
import br.com.aldetra.tv.repository.TechnicalSettings
import br.com.aldetra.tv.ui.AppViewModel

// Small state readers and writers, key pass-throughs and recomposition wrappers used by the
// movie, series, VOD player and episode player screens declared elsewhere in this file.
private fun State<List<SeriesCategoryEntity>>.readSeriesCategories(): List<SeriesCategoryEntity> = value

/**
 * Reading value during composition subscribes the calling composable, so it recomposes when the
 * state changes; a read outside composition is only a one-off snapshot.
 */
private fun State<List<String>>.readSeriesTags(): List<String> = value

private fun State<Set<String>>.readSeriesNames(): Set<String> = value

/**
 * Writes go through the snapshot system and schedule recomposition of every composable that read
 * this state.
 */
private fun MutableState<String>.setSeriesFilter(value: String) { this.value = value }

private fun MutableState<String>.setSeriesSearch(value: String) { this.value = value }

internal fun MutableState<CatalogSidePanel>.setCatalogPanel(value: CatalogSidePanel) { this.value = value }

internal fun MutableState<String>.setSeriesCategory(value: String) { this.value = value }

/**
 * intValue reads and writes the Int without boxing, unlike value on a MutableState<Int>.
 */
internal fun MutableIntState.setSeriesPage(value: Int) { intValue = value }

internal fun MutableIntState.setSeriesIndex(value: Int) { intValue = value }

private fun State<SeriesItemEntity?>.readSeriesItem(): SeriesItemEntity? = value

private fun State<List<EpisodeEntity>>.readEpisodes(): List<EpisodeEntity> = value

private fun State<UserProfileEntity?>.readUserProfile(): UserProfileEntity? = value

private fun State<List<FavoriteEntity>>.readFavorites(): List<FavoriteEntity> = value

private fun State<List<PlaybackProgressEntity>>.readPlaybackProgress(): List<PlaybackProgressEntity> = value

private fun State<ProtectionCheck>.readProtectionCheck(): ProtectionCheck = value

private fun State<Set<String>>.readPinnedSet(): Set<String> = value

internal fun MutableIntState.setSeasonIndex(value: Int) { intValue = value }

private fun State<SmartPlayerState>.readPlayerState(): SmartPlayerState = value

private fun State<TechnicalSettings>.readTechnicalSettings(): TechnicalSettings = value

private fun State<UserProfileEntity?>.readPlayerProfile(): UserProfileEntity? = value

private fun State<EpisodeEntity?>.readPlayingEpisode(): EpisodeEntity? = value

private fun State<SeriesItemEntity?>.readPlayerSeries(): SeriesItemEntity? = value

private fun State<EpisodeEntity?>.readEpisodeEntry(): EpisodeEntity? = value

private fun State<ProtectionCheck>.readProtection(): ProtectionCheck = value

private fun State<Set<String>>.readBlockedSet(): Set<String> = value

/**
 * longValue stores the Long without boxing; these setters take the value as given and do not
 * convert it.
 */
private fun MutableLongState.setPlaybackPosition(value: Long) { longValue = value }

private fun MutableLongState.setPlaybackDuration(value: Long) { longValue = value }

/**
 * Builds the onDispose result for a DisposableEffect; it must be the last expression of the effect
 * block, otherwise the save is never registered.
 */
internal fun episodePlayerDisposeEffect(controller: SmartPlayerController, itemId: String, scope: DisposableEffectScope): DisposableEffectResult =
    scope.onDispose {
        // Runs when the effect leaves composition or its keys change, and saves under the itemId
        // captured when the effect started, not a later one.
        controller.savePosition(itemId)
    }

@Composable
internal fun showEpisodePlayer(model: AppViewModel, controller: NavHostController, itemId: String) {
    EpisodePlayerScreen(model, controller, itemId)
}

@Composable
internal fun reshowEpisodePlayer(model: AppViewModel, controller: NavHostController, itemId: String) {
    EpisodePlayerScreen(model, controller, itemId)
}

@Composable
internal fun restoreEpisodePlayer(model: AppViewModel, controller: NavHostController, itemId: String) {
    EpisodePlayerScreen(model, controller, itemId)
}

/**
 * playback is nullable and passed through without a default, so the detail information must handle
 * null itself.
 */
@Composable
internal fun showMovieDetailInformation(
    model: AppViewModel,
    controller: NavHostController,
    entity: VodItemEntity,
    playback: PlaybackProgressEntity?,
    isFavorite: Boolean,
    isWatched: Boolean
) {
    MovieDetailInformation(model, controller, entity, playback, isFavorite, isWatched)
}

@Composable
internal fun showMovieDetail(model: AppViewModel, controller: NavHostController, itemId: String) {
    MovieDetailScreen(model, controller, itemId)
}

@Composable
internal fun reshowMovieDetail(model: AppViewModel, controller: NavHostController, itemId: String) {
    MovieDetailScreen(model, controller, itemId)
}

@Composable
internal fun restoreMovieDetail(model: AppViewModel, controller: NavHostController, itemId: String) {
    MovieDetailScreen(model, controller, itemId)
}

@Composable
internal fun refreshMovieDetail(model: AppViewModel, controller: NavHostController, itemId: String) {
    MovieDetailScreen(model, controller, itemId)
}

/**
 * Returns the id unchanged, typed as Any so it fits key parameters; equal ids give equal keys, so
 * two items sharing an id collide.
 */
internal fun passThroughMovieKey(it: String): Any = it

@Composable
internal fun showMovies(model: AppViewModel, controller: NavHostController) {
    MoviesScreen(model, controller)
}

@Composable
internal fun showSeriesDetail(model: AppViewModel, controller: NavHostController, itemId: String) {
    SeriesDetailScreen(model, controller, itemId)
}

@Composable
internal fun reshowSeriesDetail(model: AppViewModel, controller: NavHostController, itemId: String) {
    SeriesDetailScreen(model, controller, itemId)
}

@Composable
internal fun restoreSeriesDetail(model: AppViewModel, controller: NavHostController, itemId: String) {
    SeriesDetailScreen(model, controller, itemId)
}

@Composable
internal fun refreshSeriesDetail(model: AppViewModel, controller: NavHostController, itemId: String) {
    SeriesDetailScreen(model, controller, itemId)
}

/**
 * Same contract as passThroughMovieKey, applied to series ids.
 */
internal fun passThroughSeriesKey(it: String): Any = it

@Composable
internal fun showSeries(model: AppViewModel, controller: NavHostController) {
    SeriesScreen(model, controller)
}

/**
 * autoPlay is forwarded as given; these wrappers never choose it.
 */
@Composable
internal fun showVodPlayer(model: AppViewModel, controller: NavHostController, itemId: String, autoPlay: Boolean) {
    VodPlayerScreen(model, controller, itemId, autoPlay)
}

@Composable
internal fun reshowVodPlayer(model: AppViewModel, controller: NavHostController, itemId: String, autoPlay: Boolean) {
    VodPlayerScreen(model, controller, itemId, autoPlay)
}

@Composable
internal fun restoreVodPlayer(model: AppViewModel, controller: NavHostController, itemId: String, autoPlay: Boolean) {
    VodPlayerScreen(model, controller, itemId, autoPlay)
}

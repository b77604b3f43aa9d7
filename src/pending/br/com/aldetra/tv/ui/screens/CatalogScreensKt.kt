package br.com.aldetra.tv.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.State
import androidx.navigation.NavHostController
import br.com.aldetra.tv.core.FavoriteType
import br.com.aldetra.tv.database.EpisodeEntity
import br.com.aldetra.tv.database.SeriesItemEntity
import br.com.aldetra.tv.database.UserProfileEntity
import br.com.aldetra.tv.ui.AppViewModel
import br.com.aldetra.tv.ui.Routes

// Lambda helpers used by the series detail screen (navigation, parental unlock,
// favorites and lazy list items).

private fun navigateBackFromSeries(navController: NavHostController) {
    // popBackStack's result is ignored. If there is nothing to pop, it returns false and
    // navigation stays put.
    navController.popBackStack()
}

private fun unlockSeriesCategory(
    categoryId: String?,
    model: AppViewModel,
    activeProfile: State<UserProfileEntity?>
) {
    // Without a category id there is nothing to unlock, so the call is skipped.
    if (categoryId != null) {
        val profile = activeProfile.value
        // The key combines the profile id, the SERIES_CATEGORY scope and the category id. A
        // missing profile still yields a key, built from a null id.
        model.unlockParentalSession(parentalSessionKey(profile?.id, "SERIES_CATEGORY", categoryId))
    }
}

private fun selectedSeriesIndex(selectedIndex: MutableIntState) = selectedIndex.intValue

private fun openEpisodePlayer(navController: NavHostController): (EpisodeEntity) -> Unit = { episode ->
    navController.navigate(Routes.episodePlayer(episode.id))
}

private fun toggleSeriesFavorite(model: AppViewModel): (SeriesItemEntity) -> Unit = { series ->
    model.toggleFavorite(FavoriteType.SERIES, series.id)
}

// Season row: one item per season, without explicit keys.
private fun <T> seriesRowItems(
    seasons: List<T>,
    selectedSeason: MutableIntState,
    seasonItem: @Composable LazyItemScope.(season: T, selectedSeason: MutableIntState) -> Unit
): LazyListScope.() -> Unit = {
    items(seasons) { season -> seasonItem(season, selectedSeason) }
}

// Episode column: one item per episode, keyed by the episode id.
private fun seriesEpisodeItems(
    episodes: List<EpisodeEntity>,
    episodeProgress: Map<*, *>,
    navController: NavHostController,
    episodeItem: @Composable LazyItemScope.(
        episode: EpisodeEntity,
        episodeProgress: Map<*, *>,
        navController: NavHostController
    ) -> Unit
): LazyListScope.() -> Unit = {
    items(episodes, key = ::episodeIdOf) { episode -> episodeItem(episode, episodeProgress, navController) }
}

/**
 * Episode ids serve as lazy list keys, so item state follows its episode when the list changes.
 * Compose requires these keys to be unique within the column.
 */
private fun episodeIdOf(item: EpisodeEntity): Any { return item.id }

package br.com.aldetra.tv.ui.screens

import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.NavHostController
import br.com.aldetra.tv.ui.AppViewModel

@Composable
fun HomeScreen(vm: AppViewModel, nav: NavHostController) {
    val live by vm.live.collectAsStateWithLifecycle()
    val myTvChannels by vm.myTvChannels.collectAsStateWithLifecycle()
    val movies by vm.movies.collectAsStateWithLifecycle()
    val series by vm.series.collectAsStateWithLifecycle()
    val history by vm.history.collectAsStateWithLifecycle()
    val customCategories by vm.customCategories.collectAsStateWithLifecycle()
    val channelCustomizations by vm.channelCustomizations.collectAsStateWithLifecycle()
    val categoryCustomizations by vm.categoryCustomizations.collectAsStateWithLifecycle()
    val technical by vm.technical.collectAsStateWithLifecycle()
    val activeServer by vm.activeServer.collectAsStateWithLifecycle()
    val blockedLiveChannels by vm.blockedLiveChannels.collectAsStateWithLifecycle()
    val blockedLiveCategories by vm.blockedLiveCategories.collectAsStateWithLifecycle()
    val blockedCustomCategories by vm.blockedCustomCategories.collectAsStateWithLifecycle()
    val blockedVodCategories by vm.blockedVodCategories.collectAsStateWithLifecycle()
    val blockedSeriesCategories by vm.blockedSeriesCategories.collectAsStateWithLifecycle()
    val personalCategory = remember(customCategories) {
        // The personal category is recognised only by an id ending in ":my-tv"; if several match,
        // the first is used.
        customCategories.firstOrNull { it.id.endsWith(":my-tv") }
    }
    val personalCategoryKey = personalCategory?.let { "custom:${it.id}" }
    val personalChannels = remember(myTvChannels) { myTvChannels.map { it.id } }
    // Blocked category keys are prefixed with the active server id
    val hiddenLiveCategories = remember(blockedLiveCategories, activeServer?.id, technical.hideBlockedContent) {
        val server = activeServer
        // Nothing is hidden unless hiding is switched on, a server is active and a PIN has been
        // set; without a PIN, blocked content stays visible.
        if (!technical.hideBlockedContent || server == null || !vm.container.pinManager.hasPin()) {
            emptySet()
        } else {
            val prefix = "${server.id}:"
            // Keys from other servers are dropped and the rest are reduced to bare category ids,
            // e.g. on server "s1" the key "s1:42" becomes "42".
            blockedLiveCategories.filter { it.startsWith(prefix) }.map { it.removePrefix(prefix) }.toSet()
        }
    }
    val hiddenVodCategories = remember(blockedVodCategories, activeServer?.id, technical.hideBlockedContent) {
        val server = activeServer
        if (!technical.hideBlockedContent || server == null || !vm.container.pinManager.hasPin()) {
            emptySet()
        } else {
            val prefix = "${server.id}:"
            blockedVodCategories.filter { it.startsWith(prefix) }.map { it.removePrefix(prefix) }.toSet()
        }
    }
    val hiddenSeriesCategories = remember(blockedSeriesCategories, activeServer?.id, technical.hideBlockedContent) {
        val server = activeServer
        if (!technical.hideBlockedContent || server == null || !vm.container.pinManager.hasPin()) {
            emptySet()
        } else {
            val prefix = "${server.id}:"
            blockedSeriesCategories.filter { it.startsWith(prefix) }.map { it.removePrefix(prefix) }.toSet()
        }
    }
    // Unlike the live, movie and series keys, custom category blocks are matched on the raw
    // category id, with no server prefix.
    val personalCategoryBlocked = technical.hideBlockedContent &&
        vm.container.pinManager.hasPin() &&
        personalCategory?.id in blockedCustomCategories
    val personalChannelEntries = remember(
        myTvChannels,
        channelCustomizations,
        personalCategoryKey,
        blockedLiveChannels,
        personalCategoryBlocked,
        technical.hideBlockedContent
    ) {
        if (personalCategoryKey == null ||
            personalCategory?.hidden == true ||
            personalCategoryBlocked
        ) {
            emptyList()
        } else {
            // A channel is dropped if its customization marks it hidden, or if it is blocked while
            // hiding is active and a PIN is set.
            myTvChannels.filter { channel ->
                channelCustomizations.firstOrNull { it.logicalChannelId == channel.id }?.hidden != true &&
                    (!technical.hideBlockedContent || !vm.container.pinManager.hasPin() || channel.id !in blockedLiveChannels)
            }
        }
    }
    val visibleMovies = remember(movies, hiddenVodCategories, technical.hideBlockedContent) {
        if (!technical.hideBlockedContent || !vm.container.pinManager.hasPin()) {
            movies
        } else {
            // Movies without a category id are always kept.
            movies.filter { movie -> movie.categoryId == null || movie.categoryId !in hiddenVodCategories }
        }
    }
    val visibleSeries = remember(series, hiddenSeriesCategories, technical.hideBlockedContent) {
        if (!technical.hideBlockedContent || !vm.container.pinManager.hasPin()) {
            series
        } else {
            series.filter { show -> show.categoryId == null || show.categoryId !in hiddenSeriesCategories }
        }
    }
    val visibleHistory by produceState(
        initialValue = history,
        history,
        technical.hideBlockedContent,
        blockedLiveChannels,
        hiddenLiveCategories,
        hiddenVodCategories,
        hiddenSeriesCategories,
        myTvChannels
    ) {
        if (!technical.hideBlockedContent || !vm.container.pinManager.hasPin()) {
            value = history
            return@produceState
        }
        // LIVE entries for personal channels are checked only against blocked channels, not
        // categories. Entries whose channel, movie, episode or series can no longer be found are
        // dropped. Other entry types are always kept.
        value = history.filter { entry ->
            when (entry.type) {
                "LIVE" -> {
                    val personal = myTvChannels.firstOrNull { it.id == entry.itemId }
                    if (personal != null) {
                        personal.id !in blockedLiveChannels
                    } else {
                        val channel = live.firstOrNull { it.id == entry.itemId }
                        channel != null &&
                            channel.id !in blockedLiveChannels &&
                            channel.originalCategoryId !in hiddenLiveCategories
                    }
                }
                "VOD" -> {
                    val movie = movies.firstOrNull { it.id == entry.itemId }
                    movie != null && (movie.categoryId == null || movie.categoryId !in hiddenVodCategories)
                }
                "EPISODE" -> {
                    // An episode is kept only when both it and its series are found, and the
                    // series category is not hidden.
                    val episode = vm.container.library.episode(entry.itemId)
                    episode != null && vm.container.library.seriesItem(episode.seriesId)?.let {
                        it.categoryId == null || it.categoryId !in hiddenSeriesCategories
                    } == true
                }
                else -> true
            }
        }
    }
    // If several customizations share a logicalChannelId, the last one wins here, while the filter
    // above uses the first.
    val customizationIndex = remember(channelCustomizations) {
        channelCustomizations.associateBy { it.logicalChannelId }
    }

    Column(Modifier.fillMaxSize()) {
        MainNav(nav, "home")
        BoxWithConstraints(Modifier.fillMaxSize()) { HomeScreenContent(visibleHistory, live, myTvChannels, movies, series, customizationIndex, vm, nav, personalChannels, personalCategoryKey, personalChannelEntries, visibleMovies, visibleSeries, this) }
    }
}

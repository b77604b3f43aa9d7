package br.com.aldetra.tv.ui.screens

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.navigation.NavHostController
import br.com.aldetra.tv.database.CanonicalChannelEntity
import br.com.aldetra.tv.database.CategoryCustomizationEntity
import br.com.aldetra.tv.database.ChannelCustomizationEntity
import br.com.aldetra.tv.database.CustomCategoryEntity
import br.com.aldetra.tv.database.EpgProgramEntity
import br.com.aldetra.tv.database.SeriesEpisodeEntity
import br.com.aldetra.tv.database.SeriesItemEntity
import br.com.aldetra.tv.database.ServerProfileEntity
import br.com.aldetra.tv.database.UserProfileEntity
import br.com.aldetra.tv.database.VodItemEntity
import br.com.aldetra.tv.database.WatchHistoryEntity
import br.com.aldetra.tv.repository.TechnicalSettings
import br.com.aldetra.tv.ui.AppViewModel
import br.com.aldetra.tv.ui.OperationState
import br.com.aldetra.tv.ui.Routes

private fun NavHostController.navigateToLive() = navigate("live")

private fun NavHostController.navigateToGuide() = navigate("guide")

private fun NavHostController.navigateToSearch() = navigate("search")

// Home row with the twelve most recent watch history entries.
private fun LazyListScope.watchHistoryRow(
    history: State<List<WatchHistoryEntity>>,
    liveChannelsById: Map<Long, CanonicalChannelEntity>,
    channels: State<List<CanonicalChannelEntity>>,
    vodItems: State<List<VodItemEntity>>,
    seriesItems: State<List<SeriesItemEntity>>,
    viewModel: AppViewModel,
    imageWidth: Float,
    blurThumbnail: Float,
    navController: NavHostController,
    episodeQueue: List<SeriesEpisodeEntity>,
    customRowLabel: String,
    focusedEntry: State<String>
) {
    // This keeps the order the state already holds and does not sort. A shorter history shows
    // every entry, and an empty one adds no items.
    val entries = history.recentWatchHistory().take(12)
    // Keys must be unique within the lazy list, so two history entries with the same id would make
    // Compose throw. Stable keys also keep card state attached to the same entry when the list
    // reorders.
    items(entries, key = { it.id }) { entry ->
        HomeHistoryCard(
            entry = entry,
            liveChannelsById = liveChannelsById,
            imageWidth = imageWidth,
            blurThumbnail = blurThumbnail,
            imageUrl = poster(
                type = entry.type,
                entityId = entry.targetId,
                customImageUrl = entry.imageUrl,
                liveChannelsById = liveChannelsById,
                channels = channels.value,
                vodItems = vodItems.value,
                seriesItems = seriesItems.value
            ),
            onClick = { navController.playHomeWatchHistoryEntry(entry = entry, allVod = vodItems.value, allSeries = seriesItems.value, allChannels = channels.value, episodeQueue = episodeQueue, viewModel = viewModel) }
        )
    }
}

private fun NavHostController.navigateToPlayer(item: CanonicalChannelEntity, queueGroupTitle: String) = navigate(Routes.player(item.id, queueGroupTitle))

private fun NavHostController.navigateToChannelEditor(item: CanonicalChannelEntity) = navigate(Routes.channelEditor(item.id))

private fun NavHostController.navigateToLiveFromHome() = navigate("live")

private fun LazyListScope.vodItemsRow(items: List<VodItemEntity>, imageWidth: Float, navController: NavHostController) {
    // At most 18 posters are shown, and a shorter list is shown whole.
    val shownItems = items.take(18)
    items(shownItems, key = { it.id }) { item ->
        HomePosterCard(
            title = item.name,
            subtitle = item.categoryName.ifBlank { if (item.isSeries) "Série" else "Filme" },
            imageUrl=item.coverUrl, fallbackInitials = item.name.take(2).uppercase(), imageWidth = imageWidth, blurThumbnail = false, onClick = { navController.navigate(Routes.vodDetail(item.id)) }, contentDescription = item.name
        )
    }
}

private fun LazyListScope.seriesItemsRow(items: List<SeriesItemEntity>, imageWidth: Float, navController: NavHostController) {
    val shownItems = items.take(18)
    items(shownItems, key = { it.id }) { item ->
        HomePosterCard(
            title = item.name,
            subtitle = item.categoryName.ifBlank { "Série" },
            imageUrl=item.coverUrl, fallbackInitials = item.name.take(2).uppercase(), imageWidth = imageWidth, blurThumbnail = false, onClick = { navController.navigate(Routes.seriesDetail(item.id)) }, contentDescription = item.name
        )
    }
}



/**
 * Reading value through these helpers inside a composable still subscribes that scope, so later
 * changes recompose it.
 */
private fun State<List<UserProfileEntity>>.userProfilesState(): List<UserProfileEntity> = value

private fun State<List<ServerProfileEntity>>.serverProfilesState(): List<ServerProfileEntity> = value

private fun State<OperationState>.serverListOperationState(): OperationState = value

/**
 * Writing value notifies every composable that read this state, so each setter triggers
 * recomposition of its readers.
 */
private fun MutableState<ServerProfileEntity?>.setSelectedServer(value: ServerProfileEntity?) {
    this.value = value
}

private fun MutableState<String>.setServerText(value: String) {
    this.value = value
}

private fun MutableState<String>.setServerText2(value: String) {
    this.value = value
}

private fun MutableState<String>.setServerText3(value: String) {
    this.value = value
}

private fun MutableState<String>.setServerText4(value: String) {
    this.value = value
}

private fun State<OperationState>.syncOperationState(): OperationState = value

private fun State<Pair<EpgProgramEntity?, EpgProgramEntity?>>.epgPairState(): Pair<EpgProgramEntity?, EpgProgramEntity?> = value

private fun State<List<CanonicalChannelEntity>>.channelsState1(): List<CanonicalChannelEntity> = value

private fun State<List<CanonicalChannelEntity>>.channelsState2(): List<CanonicalChannelEntity> = value

private fun State<List<VodItemEntity>>.vodItemsState(): List<VodItemEntity> = value

private fun State<List<SeriesItemEntity>>.seriesItemsState(): List<SeriesItemEntity> = value

private fun State<List<WatchHistoryEntity>>.watchHistoryState(): List<WatchHistoryEntity> = value

private fun State<List<CustomCategoryEntity>>.customCategoriesState(): List<CustomCategoryEntity> = value

private fun State<List<ChannelCustomizationEntity>>.channelCustomizationsState(): List<ChannelCustomizationEntity> = value

private fun State<List<CategoryCustomizationEntity>>.categoryCustomizationsState(): List<CategoryCustomizationEntity> = value

private fun State<TechnicalSettings>.technicalSettingsState(): TechnicalSettings = value

private fun State<ServerProfileEntity?>.serverProfileState(): ServerProfileEntity? = value

private fun State<List<String>>.stringListState1(): List<String> = value

private fun State<List<String>>.stringListState2(): List<String> = value

private fun State<List<String>>.stringListState3(): List<String> = value

private fun State<List<String>>.stringListState4(): List<String> = value

private fun State<List<String>>.stringListState5(): List<String> = value

private fun State<List<WatchHistoryEntity>>.recentWatchHistory(): List<WatchHistoryEntity> = value

private fun State<String>.homeStringState(): String = value

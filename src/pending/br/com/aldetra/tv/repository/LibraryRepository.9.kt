package br.com.aldetra.tv.repository

import br.com.aldetra.tv.core.PlaybackType
import br.com.aldetra.tv.database.AppDatabase
import br.com.aldetra.tv.database.ChannelCustomizationEntity
import br.com.aldetra.tv.database.ChannelVariantEntity
import br.com.aldetra.tv.database.WatchHistoryEntity

class LibraryRepository(private val db: AppDatabase) {
    suspend fun recordHistory(profileId: String, type: PlaybackType, itemId: String, title: String, imageUrl: String?) {
        // Without an explicit image, fall back to the item's own artwork; episodes prefer the series cover.
        val image = imageUrl ?: when (type) {
            PlaybackType.LIVE -> channel(itemId)?.logoUrl
            PlaybackType.VOD -> db.vodDao().get(itemId)?.streamIcon
            // An unknown episode id leaves the image null.
            PlaybackType.EPISODE -> db.seriesDao().episode(itemId)?.let { episode ->
                db.seriesDao().get(episode.seriesId)?.cover ?: episode.imageUrl
            }
        }
        // The id joins profile, type and item, for example "p1:VOD:42", so each profile gets one
        // key per item.
        db.userDataDao().history(WatchHistoryEntity("$profileId:${type.name}:$itemId", profileId, type.name, itemId, title, image))
    }

    suspend fun customizeChannel(profileId: String, logicalId: String, transform: (ChannelCustomizationEntity) -> ChannelCustomizationEntity) {
        val current = db.liveDao().customization(profileId, logicalId)
            ?: ChannelCustomizationEntity(profileId = profileId, logicalChannelId = logicalId)
        // Restoring current.id stops transform from changing the row identity, so the upsert
        // writes to the stored customization.
        db.liveDao().upsertCustomization(transform(current).copy(id = current.id))
    }

    suspend fun updateVariant(item: ChannelVariantEntity) {
        db.liveDao().updateVariant(item)
    }
}

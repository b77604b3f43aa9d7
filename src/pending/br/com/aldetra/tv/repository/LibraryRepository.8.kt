package br.com.aldetra.tv.repository

import br.com.aldetra.tv.core.FavoriteType
import br.com.aldetra.tv.core.PlaybackType
import br.com.aldetra.tv.database.AppDatabase
import br.com.aldetra.tv.database.EpgProgramEntity
import br.com.aldetra.tv.database.FavoriteEntity
import br.com.aldetra.tv.database.PlaybackProgressEntity
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flow

class LibraryRepository(private val db: AppDatabase) {
    // The EPG channel id comes from the profile's override first, else from the first variant whose raw channel has one.
    fun epg(logicalId: String): Flow<List<EpgProgramEntity>> = flow {
        // An unknown logical id emits a single empty list and the flow ends.
        val channel = channel(logicalId) ?: return@flow emit(emptyList())
        val profile = activeProfileId()
        val customEpgId = db.liveDao().customization(profile, logicalId)?.epgChannelIdOverride
        val epgId = customEpgId ?: variantsNow(logicalId).firstNotNullOfOrNull { variant -> db.liveDao().rawById(variant.rawChannelId)?.epgChannelId }
        // The current time is read once when collection starts, so the cutoff passed to the query
        // stays fixed for this flow.
        if (epgId == null) emit(emptyList()) else emitAll(db.epgDao().upcoming(channel.serverId, epgId, System.currentTimeMillis(), 80))
    }

    /**
     * Returns the new state: true means the item was just added.
     */
    suspend fun toggleFavorite(profileId: String, type: FavoriteType, itemId: String): Boolean {
        val dao = db.userDataDao()
        val exists = dao.isFavorite(profileId, type.name, itemId)
        if (exists) dao.unfavorite(profileId, type.name, itemId) else dao.favorite(FavoriteEntity(profileId, type.name, itemId))
        return !exists
    }

    suspend fun saveProgress(profileId: String, type: PlaybackType, itemId: String, position: Long, duration: Long) {
        // A zero or negative duration saves nothing, which also keeps the ratio below from
        // dividing by zero.
        if (duration <= 0L) return
        // Progress counts as completed once 93% of the duration has been played.
        db.userDataDao().progress(PlaybackProgressEntity(profileId, type.name, itemId, position, duration, completed = position.toDouble() / duration >= 0.93))
    }
}

package br.com.aldetra.tv.repository

import br.com.aldetra.tv.database.AppDatabase
import br.com.aldetra.tv.database.CanonicalChannelEntity
import br.com.aldetra.tv.database.ChannelVariantEntity
import br.com.aldetra.tv.sync.SyncCoordinator
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.map

class LibraryRepository(
    private val db: AppDatabase,
    private val syncCoordinator: SyncCoordinator,
) {
    suspend fun sync(
        serverId: String,
        progress: (SyncCoordinator.Progress) -> Unit = {},
    ): SyncCoordinator.Result {
        // The sync runs to completion before any lineup refresh, and its result is what the caller
        // gets back.
        val result = syncCoordinator.sync(serverId, progress)
        // The lineup refresh happens only when a profile is active. Without one it is skipped and
        // the sync result is still returned.
        db.profileDao().active()?.let { profile ->
            refreshMyTvClaroLineup(profile.id, serverId)
        }
        return result
    }

    fun liveChannels(serverId: String) = db.liveDao().logical(serverId)
    fun liveCategories(serverId: String) = db.liveDao().categories(serverId)
    fun myTvChannels(profileId: String, serverId: String): Flow<List<CanonicalChannelEntity>> =
        db.liveDao().myTvChannels(profileId, serverId).map { list ->
            list.map { toCanonicalChannel(it) }
        }
    fun myTvSourceLogicalIds(profileId: String, serverId: String) =
        db.liveDao().myTvSourceLogicalIdsFlow(profileId, serverId)
    fun variants(logicalId: String): Flow<List<ChannelVariantEntity>> = flow {
        // The check runs once, when the flow is collected. If the id later becomes or stops being
        // a My TV channel, an existing collector keeps reading the source it picked first.
        if (db.liveDao().myTvChannelById(logicalId) == null) {
            emitAll(db.liveDao().variants(logicalId))
        } else {
            emitAll(db.liveDao().myTvVariants(logicalId))
        }
    }

    /**
     * This is the one-shot counterpart of variants(). It uses the same My TV check, so both read
     * from the same source.
     */
    suspend fun variantsNow(logicalId: String): List<ChannelVariantEntity> =
        if (db.liveDao().myTvChannelById(logicalId) == null) {
            db.liveDao().variantsNow(logicalId)
        } else {
            db.liveDao().myTvVariantsNow(logicalId)
        }
    fun movies(serverId: String) = db.vodDao().all(serverId)
    fun movieCategories(serverId: String) = db.vodDao().categories(serverId)
    fun series(serverId: String) = db.seriesDao().all(serverId)
    fun seriesCategories(serverId: String) = db.seriesDao().categories(serverId)
    fun episodes(seriesId: String) = db.seriesDao().episodes(seriesId)
    fun favorites(profileId: String) = db.userDataDao().favorites(profileId)
    fun episodeProgress(profileId: String) = db.userDataDao().episodeProgress(profileId)
    fun history(profileId: String) = db.userDataDao().history(profileId)
    suspend fun lastLiveChannelId(profileId: String, serverId: String): String? {
        // History is looked up with a "serverId:" prefix, so an entry from another server is never
        // returned.
        val itemId = db.userDataDao().lastLiveHistory(profileId, "$serverId:")?.itemId ?: return null
        val channel = channel(itemId) ?: return null
        // A channel the profile has hidden is not resumed. The caller gets null, the same as when
        // there is no history.
        if (db.liveDao().customization(profileId, channel.id)?.hidden == true) return null
        return channel.id
    }
    fun continueWatching(profileId: String) = db.userDataDao().continueWatching(profileId)
    fun customCategories(profileId: String) = db.liveDao().customCategories(profileId)
    /**
     * EPG channel ids known for the server plus the raw EPG ids of its live variants,
     * trimmed, de-duplicated and sorted case-insensitively.
     */
    suspend fun availableEpgIds(serverId: String): List<String> =
        (db.epgDao().channelIds(serverId) + db.liveDao().rawEpgIds(serverId))
            .asSequence()
            .mapNotNull { it?.trim() }
            .filter { it.isNotEmpty() && it.lowercase() != "no_data" }
            .distinct()
            .sortedWith(String.CASE_INSENSITIVE_ORDER)
            .toList()

}

package br.com.aldetra.tv.repository

import br.com.aldetra.tv.database.AppDatabase
import br.com.aldetra.tv.database.ChannelMappingEntity

class LibraryRepository(private val db: AppDatabase) {
    // Merges the source channel into the target: maps each source variant's raw channel to the target's
    // canonical key, moves the variant to the target, deletes the source, then refreshes the active profile's lineup.
    suspend fun mergeChannels(targetId: String, sourceId: String) {
        // Merging a channel into itself would delete it after its variants were moved onto itself.
        if (targetId == sourceId) return
        // Channels that have a myTv entry are never merged, whether they are the target or the
        // source.
        if (db.liveDao().myTvChannelById(targetId) != null || db.liveDao().myTvChannelById(sourceId) != null) return
        val target = db.liveDao().logicalById(targetId) ?: return
        val source = db.liveDao().logicalById(sourceId) ?: return
        db.liveDao().variantsNow(sourceId).forEach { variant ->
            val raw = db.liveDao().rawById(variant.rawChannelId) ?: return@forEach
            db.liveDao().upsertMapping(
                ChannelMappingEntity(
                    sourceServerId = source.serverId,
                    sourceIdentity = raw.stableIdentity,
                    canonicalKey = target.canonicalKey,
                    mode = "MANUAL",
                    confidence = 100
                )
            )
            db.liveDao().moveVariant(variant.id, targetId)
        }
        db.liveDao().deleteLogical(sourceId)
        val profile = db.profileDao().active()
        // The lineup is refreshed for the target's server, even when the source belonged to
        // another server.
        if (profile != null) refreshMyTvClaroLineup(profile.id, target.serverId)
    }
}

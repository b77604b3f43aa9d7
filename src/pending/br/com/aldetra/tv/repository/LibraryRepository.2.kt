package br.com.aldetra.tv.repository

import androidx.room.withTransaction
import br.com.aldetra.tv.core.ClaroLineup
import br.com.aldetra.tv.database.AppDatabase
import br.com.aldetra.tv.database.CanonicalChannelEntity
import br.com.aldetra.tv.database.ChannelCustomizationEntity
import br.com.aldetra.tv.database.MyTvChannelEntity
import br.com.aldetra.tv.database.MyTvSourceEntity

class LibraryRepository(
    private val db: AppDatabase,
    private val adultContentPolicy: AdultContentPolicy,
) {
    suspend fun refreshMyTvClaroLineup(profileId: String, serverId: String) {
        ensureMyTvCategory(profileId)
        val categoryId = "$profileId:my-tv"
        val logicalChannels = db.liveDao().logicalNow(serverId)
        val variants = db.liveDao().variantsForServer(serverId).filter { it.isEnabled }
        val usage = variants.groupingBy { it.logicalChannelId }.eachCount()
        val existingVirtuals = db.liveDao().myTvChannelsNow(profileId, serverId).associateBy { it.lineupIndex }
        val customizationsByChannel = db.liveDao().customizationsNow(profileId).associateBy { it.logicalChannelId }
        // Channels that have enabled variants, grouped by their slot in the Claro lineup
        val selected = LinkedHashMap<Int, MutableList<CanonicalChannelEntity>>()
        for (channel in logicalChannels) {
            // Channels without any enabled variant are left out of the lineup.
            if ((usage[channel.id] ?: 0) != 0) {
                val lineupIndex = ClaroLineup.orderIndex(channel.canonicalKey, channel.displayName)
                if (lineupIndex != null) {
                    selected.getOrPut(lineupIndex) { mutableListOf() }.add(channel)
                }
            }
        }
        val now = System.currentTimeMillis()
        val virtuals = mutableListOf<MyTvChannelEntity>()
        val sources = mutableListOf<MyTvSourceEntity>()
        val customizationSeeds = mutableListOf<ChannelCustomizationEntity>()
        for ((lineupIndex, candidates) in selected.entries.sortedBy { it.key }) {
            // Slots outside the lineup table are skipped.
            val lineup = ClaroLineup.entries.getOrNull(lineupIndex) ?: continue
            // Most used channel first
            val channels = candidates.sortedWith(
                compareByDescending<CanonicalChannelEntity> { usage[it.id] ?: 0 }.thenBy { it.displayName }
            )
            val primary = channels.first()
            // The ID depends only on server, profile and lineup slot, so each refresh rebuilds the
            // same rows and the same customization keys.
            val virtualId = "$serverId:mytv:$profileId:$lineupIndex"
            // Matched by lineup slot, so createdAt is kept across refreshes while updatedAt moves
            // to now.
            val existing = existingVirtuals[lineupIndex]
            virtuals += MyTvChannelEntity(
                id = virtualId,
                profileId = profileId,
                serverId = serverId,
                lineupIndex = lineupIndex,
                sourceNumber = lineup.number,
                canonicalKey = lineup.canonicalKey ?: primary.canonicalKey,
                displayName = lineup.officialName,
                logoUrl = channels.firstNotNullOfOrNull { it.logoUrl?.takeIf { url -> url.isNotBlank() } },
                sortOrder = lineupIndex,
                createdAt = existing?.createdAt ?: now,
                updatedAt = now,
            )
            // Higher priority means more enabled variants, so the primary gets the largest value.
            // For example, three candidates get priorities 3, 2 and 1.
            channels.forEachIndexed { index, channel ->
                sources += MyTvSourceEntity(
                    myTvChannelId = virtualId,
                    logicalChannelId = channel.id,
                    priority = channels.size - index,
                )
            }
            // Settings from the primary channel are copied only when the virtual channel has none
            // of its own, so later edits on the virtual channel survive a refresh.
            if (customizationsByChannel[virtualId] == null) {
                customizationsByChannel[primary.id]?.let { carry ->
                    customizationSeeds += ChannelCustomizationEntity(
                        profileId = profileId,
                        logicalChannelId = virtualId,
                        regionOverride = carry.regionOverride,
                        qualityOverride = carry.qualityOverride,
                        codecOverride = carry.codecOverride,
                        preferredVariantId = carry.preferredVariantId,
                        epgChannelIdOverride = carry.epgChannelIdOverride,
                    )
                }
            }
        }
        // Clearing and reinserting happen in one transaction, so readers never see this profile's
        // lineup half rebuilt.
        db.withTransaction {
            db.liveDao().clearMyTvSources(profileId, serverId)
            db.liveDao().clearMyTvChannels(profileId, serverId)
            db.liveDao().clearMembershipsForCategory(categoryId)
            if (virtuals.isNotEmpty()) db.liveDao().upsertMyTvChannels(virtuals)
            if (sources.isNotEmpty()) db.liveDao().upsertMyTvSources(sources)
            customizationSeeds.forEach { db.liveDao().upsertCustomization(it) }
        }
        adultContentPolicy.applyServer(serverId)
    }

}

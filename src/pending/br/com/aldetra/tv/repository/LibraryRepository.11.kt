package br.com.aldetra.tv.repository

import br.com.aldetra.tv.database.AppDatabase
import br.com.aldetra.tv.database.CanonicalChannelEntity
import br.com.aldetra.tv.database.ChannelMappingEntity
import br.com.aldetra.tv.database.CustomCategoryEntity
import java.util.UUID

class LibraryRepository(
    private val db: AppDatabase
) {
    // Splits every variant of a merged logical channel back into its own logical channel.
    suspend fun unmergeChannel(logicalId: String) {
        val dao = db.liveDao()
        // Logical channels that have a My TV entry are left merged.
        if (dao.myTvChannelById(logicalId) != null) return
        val logical = dao.logicalById(logicalId) ?: return
        val variants = dao.variantsNow(logicalId)
        // Fewer than two variants leaves nothing to split.
        if (variants.size <= 1) return

        variants.forEachIndexed { index, variant ->
            val raw = dao.rawById(variant.rawChannelId) ?: return@forEachIndexed
        dao.upsertMapping(
            ChannelMappingEntity(
                serverId = logical.serverId,
                stableIdentity = raw.stableIdentity,
                canonicalKey = logical.canonicalKey,
                matchMethod = "MANUAL",
                confidence = 100,
                manual = true
            )
        )
            // For example, server "s1" and identity "abc" give "s1:raw:abc".
            val separatedLogicalId = "${logical.serverId}:raw:${raw.stableIdentity}"
            // Split channels keep the merged position: sortOrder 10 with three variants gives 10,
            // 11, 12. A null channel number stays null.
            dao.upsertLogical(
                listOf(
                    CanonicalChannelEntity(
                        id = separatedLogicalId,
                        serverId = logical.serverId,
                        canonicalKey = "raw:${raw.stableIdentity}",
                        displayName = raw.name,
                        logoUrl = raw.streamIcon,
                        categoryId = raw.categoryId,
                        categoryName = "ORIGINAL",
                        0,
                        sortOrder = logical.sortOrder + index,
                        channelNumber = logical.channelNumber?.plus(index)
                    )
                )
            )
            // Runs after upsertLogical, so the target logical row already exists.
            dao.moveVariant(variant.id, separatedLogicalId)
        }
        // Deleted only after every variant has been moved off it.
        dao.deleteLogical(logicalId)
        db.profileDao().active()?.let { profile ->
            refreshMyTvClaroLineup(profile.id, logical.serverId)
        }
    }

    suspend fun createCustomCategory(profileId: String, name: String) {
        // New categories go last: three existing categories give sortOrder 3.
        val next = db.liveDao().customCategoriesNow(profileId).size
        db.liveDao().upsertCustomCategory(
            CustomCategoryEntity(UUID.randomUUID().toString(), profileId, name, next)
        )
    }

    suspend fun updateCustomCategory(item: CustomCategoryEntity) {
        // ":my-tv" categories are pinned to -100, ahead of the non-negative orders that
        // createCustomCategory assigns.
        db.liveDao().upsertCustomCategory(
            if (item.id.endsWith(":my-tv")) item.copy(sortOrder = -100) else item
        )
    }

}

package br.com.aldetra.tv.repository

import br.com.aldetra.tv.database.AppDatabase
import br.com.aldetra.tv.database.CategoryCustomizationEntity
import br.com.aldetra.tv.database.ChannelMappingEntity
import br.com.aldetra.tv.database.ContentBlockEntity
import br.com.aldetra.tv.database.ServerProfileEntity
import kotlinx.coroutines.flow.Flow

class LibraryRepository(private val db: AppDatabase) {
    /**
     * Returns id unchanged unless it holds ":mytv:", its last segment is an integer and the
     * profile is known. For example, "x:mytv:a:42" with profile "p" and server "b" becomes
     * "p:mytv:b:42".
     */
    private fun remapMyTvId(entity: ServerProfileEntity?, serverId: String, id: String): String {
        if (!id.contains(":mytv:")) return id
        val remoteId = id.substringAfterLast(':').toIntOrNull() ?: return id
        return entity?.id?.let { profileId -> "$profileId:mytv:$serverId:$remoteId" } ?: id
    }

    // Visibilidade apenas local. Nada aqui é escrito no servidor IPTV.
    suspend fun setCategoryCustomization(item: CategoryCustomizationEntity) { db.liveDao().upsertCategoryCustomization(item) }

    suspend fun clearEpg(serverId: String) { db.epgDao().clear(serverId) }

    suspend fun resetCustomizations(profileId: String) {
        db.liveDao().clearMemberships(profileId)
        db.liveDao().clearCustomCategories(profileId)
        db.liveDao().clearCustomizations(profileId)
        // The clears above remove the My TV category too, so it is recreated. The lineup is
        // refreshed only when a server is active.
        ensureMyTvCategory(profileId)
        db.serverDao().active()?.let { refreshMyTvClaroLineup(profileId, it.id) }
    }

    // Bloqueio local por categoria e item. Nada disso escreve no provedor.
    suspend fun toggleBlocked(profileId: String, type: String, itemId: String): Boolean {
        val dao = db.profileDao()
        val current = dao.isBlocked(profileId, type, itemId)
        if (current) dao.unblock(profileId, type, itemId) else dao.block(ContentBlockEntity(profileId, type, itemId))
        // Returns the new state: true means now blocked.
        return !current
    }

    suspend fun isBlocked(profileId: String, type: String, itemId: String): Boolean =
        db.profileDao().isBlocked(profileId, type, itemId)

    fun blockedItemIds(profileId: String, type: String): Flow<List<String>> = db.profileDao().blockedItemIds(profileId, type)

    /**
     * Collects every block rule hitting this channel. With serverId "s1", originalCategoryId "7"
     * and categoryKey "server:7", two checks yield "LIVE_CATEGORY:s1:7", and distinct() keeps one.
     */
    suspend fun liveBlockKeys(profileId: String, logicalChannelId: String, categoryKey: String?): List<String> {
        val keys = mutableListOf<String>()
        if (isBlocked(profileId, "LIVE", logicalChannelId)) keys += "LIVE:$logicalChannelId"
        val logical = db.liveDao().logicalById(logicalChannelId)
        logical?.let { channel ->
            channel.originalCategoryId?.let { original ->
                val originalKey = "${channel.serverId}:$original"
                if (isBlocked(profileId, "LIVE_CATEGORY", originalKey)) keys += "LIVE_CATEGORY:$originalKey"
            }
        }
        when {
            categoryKey?.startsWith("server:") == true -> {
                val value = categoryKey.removePrefix("server:")
                val prefixedValue = logical?.let { "${it.serverId}:$value" } ?: value
                if (isBlocked(profileId, "LIVE_CATEGORY", prefixedValue)) keys += "LIVE_CATEGORY:$prefixedValue"
            }
            categoryKey?.startsWith("custom:") == true -> {
                val value = categoryKey.removePrefix("custom:")
                if (isBlocked(profileId, "CUSTOM_CATEGORY", value)) keys += "CUSTOM_CATEGORY:$value"
            }
        }
        return keys.distinct()
    }

    suspend fun confirmMapping(mapping: ChannelMappingEntity) {
        db.liveDao().upsertMapping(mapping.copy(source = "MANUAL", ignored = false, priority = 100))
    }

    suspend fun ignoreMapping(mapping: ChannelMappingEntity) {
        // Keeps the existing priority, unlike confirmMapping.
        db.liveDao().upsertMapping(mapping.copy(source = "MANUAL", ignored = true))
    }

    suspend fun movie(id: String) = db.vodDao().get(id)
    suspend fun seriesItem(id: String) = db.seriesDao().get(id)
    suspend fun episode(id: String) = db.seriesDao().episode(id)
    suspend fun channel(id: String) = db.liveDao().logicalById(id) ?: db.liveDao().myTvChannelById(id)?.asCanonical()
}

package br.com.aldetra.tv.repository

import br.com.aldetra.tv.database.AppDatabase
import br.com.aldetra.tv.database.CategoryCustomizationEntity
import br.com.aldetra.tv.database.CategoryMembershipEntity
import br.com.aldetra.tv.database.ChannelCustomizationEntity
import br.com.aldetra.tv.database.ChannelMappingEntity
import br.com.aldetra.tv.database.CustomCategoryEntity
import br.com.aldetra.tv.database.FavoriteEntity
import java.util.UUID
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

class LibraryRepository(private val db: AppDatabase) {

    suspend fun importCustomizations(profileId: String, text: String) {
        val root = Json.parseToJsonElement(text).jsonObject
        // Only schemaVersion 1 is accepted. A missing or non-integer value fails here, before
        // anything is written.
        require(root["schemaVersion"]?.jsonPrimitive?.intOrNull == 1) { "Versão de backup não suportada" }
        val server = db.serverDao().active()
        root["channelCustomizations"]?.jsonArray.orEmpty().forEach { item ->
            val json = item.jsonObject
            // Entries without a channel id are skipped. The rest pass through remapMyTvId with the
            // active server, which may be null.
            val rawId = json["logicalChannelId"]?.jsonPrimitive?.contentOrNull ?: return@forEach
            val canonicalId = remapMyTvId(server, profileId, rawId)
            db.liveDao().upsertCustomization(ChannelCustomizationEntity(profileId = profileId, logicalChannelId = canonicalId, customName = json.s("customName"), customLogoUrl = json.s("customLogoUrl"), hidden = json.b("hidden") ?: false, regionOverride = json.s("regionOverride"), qualityOverride = json.s("qualityOverride"), codecOverride = json.s("codecOverride"), epgChannelIdOverride = json.s("epgChannelIdOverride"), customNumber = json.i("customNumber")))
        }
        root["favorites"]?.jsonArray.orEmpty().forEach { item ->
            val json = item.jsonObject
            val type = json.s("type")
            val rawItemId = json.s("itemId")
            val itemId = rawItemId?.let { remapMyTvId(server, profileId, it) }
            if (type != null && itemId != null) db.userDataDao().favorite(FavoriteEntity(profileId, type, itemId))
        }
        root["customCategories"]?.jsonArray.orEmpty().forEach { item ->
            val json = item.jsonObject
            // An entry without an id gets a fresh random UUID, so re-importing the same backup
            // adds a new category each time.
            val imported = json.s("id") ?: UUID.randomUUID().toString()
            // Any id ending in ":my-tv" is rewritten to this profile's own my-tv category, so a
            // backup made under another profile lands on the current one.
            val id = if (imported.endsWith(":my-tv")) "$profileId:my-tv" else imported
            db.liveDao().upsertCustomCategory(CustomCategoryEntity(id, profileId, json.s("name") ?: "Categoria", json.i("sortOrder") ?: 0, json.b("hidden") ?: false))
        }
        root["categoryMemberships"]?.jsonArray.orEmpty().forEach { item ->
            val json = item.jsonObject
            val rawCategoryId = json.s("categoryId")
            val logicalChannelId = json.s("logicalChannelId")
            val categoryId = rawCategoryId?.let { if (it.endsWith(":my-tv")) "$profileId:my-tv" else it }
            // Os membros da categoria my-tv são remontados pelo app; só as categorias normais são restauradas.
            if (categoryId != null && logicalChannelId != null && !categoryId.endsWith(":my-tv")) db.liveDao().upsertMembership(CategoryMembershipEntity(categoryId, logicalChannelId, json.i("sortOrder") ?: 0))
        }
        // Category customizations and manual mappings are keyed by the active server's id. With no
        // active server, both sections are skipped entirely.
        server?.let { activeServer ->
            root["categoryCustomizations"]?.jsonArray.orEmpty().forEach { item ->
                val json = item.jsonObject
                val categoryId = json.s("categoryId") ?: return@forEach
                db.liveDao().upsertCategoryCustomization(CategoryCustomizationEntity(serverId = activeServer.id, categoryId = categoryId, customName = json.s("customName"), hidden = json.b("hidden") ?: false, sortOrder = json.i("sortOrder") ?: 0))
            }
            root["manualMappings"]?.jsonArray.orEmpty().forEach { item ->
                val json = item.jsonObject
                val rawIdentity = json.s("rawStableIdentity") ?: return@forEach
                val canonicalKey = json.s("canonicalKey") ?: return@forEach
                // Restored mappings are always tagged MANUAL. Confidence defaults to 100 when
                // absent.
                db.liveDao().upsertMapping(ChannelMappingEntity(serverId = activeServer.id, rawStableIdentity = rawIdentity, canonicalKey = canonicalKey, source = "MANUAL", confidence = json.i("confidence") ?: 100, ignored = json.b("ignored") ?: false))
            }
        }
        // This runs even when the backup had no categories, so the my-tv category exists after
        // every import.
        ensureMyTvCategory(profileId)
        db.serverDao().active()?.let { refreshMyTvClaroLineup(profileId, it.id) }
    }
}

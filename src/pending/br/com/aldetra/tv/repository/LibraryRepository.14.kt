package br.com.aldetra.tv.repository

import br.com.aldetra.tv.database.AppDatabase
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

class LibraryRepository(private val db: AppDatabase) {
    // Exports a profile's customizations, gathering channel, favorite, category and mapping data
    // into a pretty-printed JSON string. Category customizations and mappings need an active server.
    suspend fun exportCustomizations(profileId: String): String {
        val active = db.serverDao().active()
        // Loaded once so that categories and memberships come from the same snapshot and every
        // membership categoryId matches an exported category.
        val customCats = db.liveDao().customCategoriesNow(profileId)
        val root = buildJsonObject {
            put("schemaVersion", 1)
            put("profileId", profileId)
            // serverBase is only present when an active server exists.
            active?.let { put("serverBase", maskHost(it.baseUrl)) }
            put("channelCustomizations", buildJsonArray {
                db.liveDao().customizationsNow(profileId).forEach { c ->
                    add(buildJsonObject {
                        put("logicalChannelId", c.logicalChannelId)
                        // Null optional fields are omitted rather than written as JSON null.
                        c.customName?.let { put("customName", it) }
                        c.customLogoUrl?.let { put("customLogoUrl", it) }
                        put("hidden", c.hidden)
                        c.regionOverride?.let { put("regionOverride", it) }
                        c.qualityOverride?.let { put("qualityOverride", it) }
                        c.codecOverride?.let { put("codecOverride", it) }
                        c.epgChannelIdOverride?.let { put("epgChannelIdOverride", it) }
                        c.customNumber?.let { put("customNumber", it) }
                    })
                }
            })
            put("favorites", buildJsonArray {
                db.userDataDao().favoritesNow(profileId).forEach { f ->
                    add(buildJsonObject { put("type", f.type); put("itemId", f.itemId) })
                }
            })
            put("customCategories", buildJsonArray {
                customCats.forEach { c ->
                    add(buildJsonObject {
                        put("id", c.id)
                        put("name", c.name)
                        put("sortOrder", c.sortOrder)
                        put("hidden", c.hidden)
                    })
                }
            })
            put("categoryMemberships", buildJsonArray {
                customCats.forEach { c ->
                    db.liveDao().membershipIds(c.id).forEachIndexed { i, id ->
                        add(buildJsonObject {
                            put("categoryId", c.id)
                            put("logicalChannelId", id)
                            // The position in membershipIds order becomes sortOrder, starting at
                            // 0, so three members get 0, 1 and 2.
                            put("sortOrder", i)
                        })
                    }
                }
            })
            // Without an active server these two keys are left out entirely, not written as empty
            // arrays.
            if (active != null) {
                put("categoryCustomizations", buildJsonArray {
                    db.liveDao().categoryCustomizationsNow(active.id).forEach { c ->
                        add(buildJsonObject {
                            put("categoryId", c.categoryId)
                            c.customName?.let { put("customName", it) }
                            put("hidden", c.hidden)
                            put("sortOrder", c.sortOrder)
                        })
                    }
                })
                // Only manual or ignored mappings are exported
                put("manualMappings", buildJsonArray {
                    db.liveDao().mappings(active.id).filter { it.source == "MANUAL" || it.ignored }.forEach { m ->
                        add(buildJsonObject {
                            put("rawStableIdentity", m.rawStableIdentity)
                            put("canonicalKey", m.canonicalKey)
                            // Every exported mapping is tagged MANUAL, so an ignored mapping with
                            // another stored source comes back as MANUAL on import.
                            put("source", "MANUAL")
                            put("confidence", m.confidence)
                            put("ignored", m.ignored)
                        })
                    }
                })
            }
        }
        return Json { prettyPrint = true }.encodeToString(JsonElement.serializer(), root)
    }

}

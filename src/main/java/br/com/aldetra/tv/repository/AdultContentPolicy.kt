/*
 * Scans a server's stored live, VOD and series categories and live channels for adult-sounding
 * names and writes a block entry per profile for each match. Both public entry points take a
 * mutex, resolve target profiles, then run the scan. A set of discovery keys kept in shared
 * preferences makes each profile and item pair get blocked at most once. isAdultName normalizes
 * the text, then checks for age markers and whole-word terms.
 */
package br.com.aldetra.tv.repository

import android.content.Context
import android.content.SharedPreferences
import br.com.aldetra.tv.database.AppDatabase
import br.com.aldetra.tv.database.ContentBlockEntity
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import java.text.Normalizer

/**
 * Automatic blocking of adult categories/channels for profiles.
 *
 * Each discovery is blocked only once per profile, so a later manual
 * decision for the same item is kept.
 */
class AdultContentPolicy(
    context: Context,
    private val db: AppDatabase,
) {
    private val prefs = context.getSharedPreferences("adult_content_policy", Context.MODE_PRIVATE)
    /**
     * Serializes runs so two scans can't read the seen set at the same time and overwrite each
     * other's new keys.
     */
    private val mutex = Mutex()

    suspend fun applyServer(serverId: String, profileIds: List<String>? = null) {
        mutex.withLock {
            val targets = resolvedProfileIds(profileIds)
            applyServerLocked(serverId, targets)
        }
    }

    suspend fun applyAllServers(profileIds: List<String>? = null) {
        mutex.withLock {
            val targets = resolvedProfileIds(profileIds)
            // With no profiles there is nothing to block, so the server list isn't even loaded.
            if (targets.isEmpty()) return
            db.serverDao().allNow().forEach { server ->
                applyServerLocked(server.id, targets)
            }
        }
    }

    private suspend fun resolvedProfileIds(explicit: List<String>?): List<String> {
        // A null or empty list falls back to every stored profile; duplicates are dropped so no
        // profile is processed twice.
        return (explicit ?: emptyList()).distinct().ifEmpty {
            db.profileDao().profilesNow().map { it.id }
        }
    }

    private suspend fun applyServerLocked(serverId: String, profileIds: List<String>) {
        if (profileIds.isEmpty()) return
        val globalCandidates = buildList {
            db.liveDao().categoriesNow(serverId).forEach { category ->
                if (isAdultName(category.name)) {
                    // Category ids are prefixed with the server id, e.g. "s1:42", so equal
                    // category ids on different servers stay separate blocks.
                    add(BlockCandidate("LIVE_CATEGORY", "$serverId:${category.categoryId}"))
                }
            }
            db.liveDao().logicalNow(serverId).forEach { channel ->
                if (isAdultName(channel.displayName)) {
                    add(BlockCandidate("LIVE", channel.id))
                }
            }
            db.vodDao().categoriesNow(serverId).forEach { category ->
                if (isAdultName(category.name)) {
                    add(BlockCandidate("VOD_CATEGORY", "$serverId:${category.categoryId}"))
                }
            }
            db.seriesDao().categoriesNow(serverId).forEach { category ->
                if (isAdultName(category.name)) {
                    add(BlockCandidate("SERIES_CATEGORY", "$serverId:${category.categoryId}"))
                }
            }
        }

        var changed = false
        // The stored set is copied into a mutable set rather than edited in place.
        val seen = (prefs.getStringSet(KEY_SEEN, emptySet()) ?: emptySet()).toMutableSet()
        for (profileId in profileIds) {
            // Per-profile channels are added to the shared candidates; distinct() then drops any
            // that logicalNow already produced.
            val profileCandidates = globalCandidates + db.liveDao().myTvChannelsNow(profileId, serverId)
                .filter { isAdultName(it.displayName) }
                .map { BlockCandidate("LIVE", it.id) }
            for (candidate in profileCandidates.distinct()) {
                val discoveryKey = "$profileId|${candidate.type}|${candidate.itemId}"
                // add returns false for a known key, so an item blocked earlier is not blocked
                // again even if the profile later unblocked it.
                if (seen.add(discoveryKey)) {
                    db.profileDao().block(
                        ContentBlockEntity(
                            profileId = profileId,
                            type = candidate.type,
                            itemId = candidate.itemId,
                        ),
                    )
                    changed = true
                }
            }
        }
        if (changed) {
            // Written back only when a key was added.
            prefs.edit().putStringSet(KEY_SEEN, seen.toSet()).apply()
        }
    }

    companion object {
        private const val KEY_SEEN = "auto_blocked_category_discoveries_v1"

        private val ADULT_TERMS = listOf(
            "xxx", "adult", "adults", "adulto", "adultos", "adulta", "adultas",
            "porn", "porno", "pornografia", "pornografico", "pornografica",
            "erotic", "erotico", "erotica", "erotismo", "sex", "sexo", "sexy",
            "sensual", "playboy", "penthouse", "hustler", "brazzers", "onlyfans",
            "red light", "redlight", "mature",
        )

        fun isAdultName(name: String): Boolean {
            // NFD decomposition followed by removing combining marks turns "Erótico" into
            // "erotico" before matching.
            val normalized = Normalizer.normalize(name, Normalizer.Form.NFD)
                .replace(Regex("\\p{M}+"), "")
                .lowercase()
            // Matches "18+" or "18 +" only when not part of a longer number, so "Canal 18+" passes
            // and "118+" fails.
            if (Regex("(^|[^0-9])18\\s*\\+($|[^0-9])").containsMatchIn(normalized)) {
                return true
            }
            if (Regex("(^|[^0-9])\\+\\s*18($|[^0-9])").containsMatchIn(normalized)) {
                return true
            }
            // Runs of non-alphanumerics become single spaces, e.g. "Sexo-Ao_Vivo" becomes "sexo ao
            // vivo".
            val words = normalized
                .replace(Regex("[^a-z0-9]+"), " ")
                .replace(Regex("\\s+"), " ")
                .trim()
            if (words.isBlank()) return false
            // Removes the phrase "adult swim" so it doesn't hit the term "adult"; if nothing else
            // remains, the name is not adult.
            val searchable = words.replace(Regex("\\badult\\s+swim\\b"), " ")
                .replace(Regex("\\s+"), " ")
                .trim()
                .ifBlank { return false }
            // Space padding makes the check whole-word: "sexta" doesn't match "sex", while
            // two-word terms like "red light" still match.
            val tokens = " $searchable "
            return ADULT_TERMS.any { tokens.contains(" $it ") }
        }

        fun isAdultCategoryName(name: String): Boolean =
            isAdultName(name)
    }

    /**
     * Data class equality lets distinct() dedupe candidates by type and item id.
     */
    private data class BlockCandidate(
        val type: String,
        val itemId: String,
    )
}

package br.com.aldetra.tv.repository

import br.com.aldetra.tv.database.AppDatabase
import br.com.aldetra.tv.database.CategoryMembershipEntity
import br.com.aldetra.tv.database.UserProfileEntity
import java.util.TimeZone
import java.util.UUID
import kotlinx.coroutines.flow.Flow

class LibraryRepository(private val db: AppDatabase, private val adultContentPolicy: AdultContentPolicy) {

    suspend fun deleteCustomCategory(categoryId: String) {
        // The built-in "my TV" category cannot be deleted
        if (categoryId.endsWith(":my-tv")) return
        // Memberships are cleared before the category itself, so no membership rows are left
        // pointing at a deleted category.
        db.liveDao().clearMembershipsForCategory(categoryId)
        db.liveDao().deleteCustomCategory(categoryId)
    }

    suspend fun customCategoryMembershipIds(categoryId: String): List<String> = db.liveDao().membershipIds(categoryId)
    fun customCategoryMembershipIdsFlow(categoryId: String): Flow<List<String>> = db.liveDao().membershipIdsFlow(categoryId)

    suspend fun addToCustomCategory(categoryId: String, logicalId: String) {
        if (categoryId.endsWith(":my-tv")) return
        // A channel already found in the "my TV" category is never added to a custom category.
        if (db.liveDao().myTvChannelById(logicalId) != null) return
        // New members are appended after the existing ones
        val size = db.liveDao().membershipIds(categoryId).size
        // With three existing members, the new one gets 3, placing it after them.
        db.liveDao().upsertMembership(CategoryMembershipEntity(categoryId, logicalId, size))
    }

    suspend fun createProfile(name: String, kids: Boolean = false): String {
        val id = UUID.randomUUID().toString()
        db.profileDao().upsert(UserProfileEntity(id, name, false, kids))
        // The "my TV" category is ensured before its lineup is refreshed; with no active server,
        // the refresh is skipped.
        ensureMyTvCategory(id)
        adultContentPolicy.applyAllServers(listOf(id))
        val server = db.serverDao().active()
        if (server != null) refreshMyTvClaroLineup(id, server.id)
        return id
    }

    suspend fun activateProfile(id: String) {
        db.profileDao().activate(id)
        db.serverDao().active()?.let { refreshMyTvClaroLineup(id, it.id) }
    }


    suspend fun epgDiagnostics(serverId: String): EpgDiagnostics {
        // One timestamp is shared so current and future counts use the same instant.
        val now = System.currentTimeMillis()
        val server = db.serverDao().get(serverId)
        return EpgDiagnostics(
            epgCount = db.epgDao().count(serverId),
            channelsWithEpg = db.epgDao().channelCount(serverId),
            currentCount = db.epgDao().currentCount(serverId, now),
            futureCount = db.epgDao().futureCount(serverId, now),
            lastReport = db.diagnosticsDao().lastSync(serverId),
            serverTimeZone = server?.serverTimeZone,
            appTimeZone = TimeZone.getDefault().id
        )
    }

}

package br.com.aldetra.tv.repository

import br.com.aldetra.tv.core.CredentialVault
import br.com.aldetra.tv.database.AppDatabase
import br.com.aldetra.tv.database.CustomCategoryEntity
import br.com.aldetra.tv.database.ServerProfileEntity
import br.com.aldetra.tv.database.UserProfileEntity
import br.com.aldetra.tv.matcher.ChannelNameNormalizer
import br.com.aldetra.tv.sync.SyncCoordinator
import br.com.aldetra.tv.xtream.XtreamClient
import kotlinx.coroutines.flow.Flow

class LibraryRepository(
    private val db: AppDatabase,
    private val client: XtreamClient,
    private val vault: CredentialVault,
    private val normalizer: ChannelNameNormalizer,
    private val syncCoordinator: SyncCoordinator,
    private val adultContentPolicy: AdultContentPolicy,
) {
    
    val servers: Flow<List<ServerProfileEntity>> = db.serverDao().observeAll()
    val activeServer: Flow<ServerProfileEntity?> = db.serverDao().observeActive()
    val profiles: Flow<List<UserProfileEntity>> = db.profileDao().profiles()
    suspend fun ensureDefaultProfile() {
        // Seeds only an empty table, so existing profiles are never replaced.
        if (db.profileDao().count() == 0) {
            db.profileDao().upsert(
                UserProfileEntity("default", "Principal", true)
            )
        }
        // Without an active profile, everything below is skipped, including the adult content
        // policy.
        val profile = db.profileDao().active() ?: return
        ensureMyTvCategory(profile.id)
        // Skipped when no server is active.
        db.serverDao().active()?.let { server ->
            refreshMyTvClaroLineup(profile.id, server.id)
        }
        adultContentPolicy.applyAllServers()
    }

    // Creates the profile's "Minha TV" category, or moves an existing one to the top of the order.
    private suspend fun ensureMyTvCategory(profileId: String) {
        // Gives one category per profile, for example "default:my-tv" for profile "default".
        val categoryId = "$profileId:my-tv"
        val existing = db.liveDao().customCategoriesNow(profileId).firstOrNull { it.id == categoryId }
        val wanted = existing?.copy(sortOrder = -100)
            ?: CustomCategoryEntity(categoryId, profileId, "Minha TV", sortOrder = -100)
        // Nothing is written when the category already has sortOrder -100, so repeated calls leave
        // the table untouched.
        if (existing == wanted) return
        db.liveDao().upsertCustomCategory(wanted)
    }
}

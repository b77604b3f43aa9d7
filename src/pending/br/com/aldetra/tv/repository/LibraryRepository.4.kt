package br.com.aldetra.tv.repository

import br.com.aldetra.tv.core.CredentialVault
import br.com.aldetra.tv.database.AppDatabase

class LibraryRepository(
    private val db: AppDatabase,
    private val vault: CredentialVault
) {

    suspend fun deleteServer(id: String) {
        // An unknown id still clears any stored credentials, then returns without touching the
        // database.
        val server = db.serverDao().get(id) ?: run {
            vault.remove(id)
            return
        }
        // The colon keeps id "1" from matching rows keyed under server "12".
        val prefix = "$id:"
        db.diagnosticsDao().deleteHealthForServer(id)
        with(db.liveDao()) {
            deleteMembershipsByLogicalPrefix(prefix)
            deleteChannelCustomizationsByPrefix(prefix)
        }
        with(db.userDataDao()) {
            deleteFavoritesByPrefix(prefix)
            deleteHistoryByPrefix(prefix)
            deleteProgressByPrefix(prefix)
        }
        db.profileDao().deleteBlocksByPrefix(prefix)
        db.epgDao().clear(id)
        db.seriesDao().deleteServerEpisodes(id)
        db.seriesDao().deleteServerItems(id)
        db.seriesDao().deleteServerCategories(id)
        db.vodDao().deleteServerItems(id)
        db.vodDao().deleteServerCategories(id)
        with(db.liveDao()) {
            deleteMyTvSourcesForServer(id)
            deleteMyTvChannelsForServer(id)
            deleteServerVariants(id)
            deleteServerMappings(id)
            deleteServerLogical(id)
            deleteServerRaw(id)
            deleteServerCategories(id)
            deleteServerCategoryCustomizations(id)
        }
        with(db.diagnosticsDao()) {
            deleteSyncForServer(id)
            deleteEventsForServer(id)
        }
        // The server row goes last, after every row filtered by its id or prefix.
        db.serverDao().delete(server)
        vault.remove(id)
        if (server.isActive) {
            // The deleted server was active: promote the first remaining one.
            val replacement = db.serverDao().allNow().firstOrNull() ?: return
            db.serverDao().activate(replacement.id)
            db.profileDao().active()?.let { refreshMyTvClaroLineup(it.id, replacement.id) }
        }
    }

}

package br.com.aldetra.tv.repository

import br.com.aldetra.tv.core.CredentialVault
import br.com.aldetra.tv.database.AppDatabase
import br.com.aldetra.tv.database.EpgProgramEntity
import br.com.aldetra.tv.xtream.XtreamClient
import kotlinx.coroutines.flow.first

// This file shows part 7 of 17 of the LibraryRepository class. This part covers refreshing
// video-on-demand details and finding the current and next programmes for a channel.
// Members used here but declared in other parts:
//   suspend fun activeProfileId(): String
//   suspend fun variantsNow(logicalId: String): List<ChannelVariantEntity>
//   suspend fun channel(id: String): CanonicalChannelEntity?
class LibraryRepository(
    private val db: AppDatabase,
    private val client: XtreamClient,
    private val vault: CredentialVault
) {
    /**
     * A missing item, server, credential or server reply ends the refresh silently and changes
     * nothing.
     */
    suspend fun refreshVodDetails(id: String) {
        val item = db.vodDao().get(id) ?: return
        val server = db.serverDao().get(item.serverId) ?: return
        val username = vault.username(server.id) ?: return
        val password = vault.password(server.id) ?: return
        val info = client.vodInfo(server.baseUrl, username, password, item.streamId) ?: return
        // The name is always replaced, but any other field the server leaves null keeps its stored
        // value.
        db.vodDao().upsertItems(
            listOf(
                item.copy(
                    name = info.name,
                    streamIcon = info.streamIcon ?: item.streamIcon,
                    containerExtension = info.containerExtension ?: item.containerExtension,
                    rating = info.rating ?: item.rating,
                    year = info.year ?: item.year,
                    plot = info.plot ?: item.plot,
                    genre = info.genre ?: item.genre,
                    director = info.director ?: item.director,
                    cast = info.cast ?: item.cast,
                    duration = info.duration ?: item.duration,
                    backdropUrl = info.backdrop ?: item.backdropUrl
                )
            )
        )
    }

    suspend fun currentAndNext(logicalId: String): Pair<EpgProgramEntity?, EpgProgramEntity?> {
        val channel = channel(logicalId) ?: return null to null
        val profileId = activeProfileId()
        val custom = db.liveDao().customization(profileId, logicalId)
        val manual = custom?.epgChannelIdOverride
        val ordinary = variantsNow(logicalId).mapNotNull { db.liveDao().rawById(it.rawChannelId)?.epgChannelId }.distinct()
        // The manual override is tried before the ids of the channel's variants, and repeated ids
        // are queried only once.
        val candidates = (listOfNotNull(manual) + ordinary).distinct()
        val now = System.currentTimeMillis()
        for (id in candidates) {
            val current = db.epgDao().current(channel.serverId, id, now)
            val upcoming = db.epgDao().upcoming(channel.serverId, id, now, 3).first()
            // The first guide id with any data wins, and later candidates are never queried.
            if (current != null || upcoming.isNotEmpty()) {
                // The next programme is the first of up to three upcoming ones that starts at or
                // after the current one ends, or after now if nothing is airing. An upcoming entry
                // that overlaps the current one is skipped, so next can be null even when the list
                // is not empty.
                return current to upcoming.firstOrNull { it.startUtcMillis >= (current?.endUtcMillis ?: now) }
            }
        }
        return null to null
    }
}

package br.com.aldetra.tv.repository

import br.com.aldetra.tv.core.CredentialVault
import br.com.aldetra.tv.database.AppDatabase
import br.com.aldetra.tv.database.EpisodeEntity
import br.com.aldetra.tv.xtream.XtreamClient

class LibraryRepository(
    private val db: AppDatabase,
    private val client: XtreamClient,
    private val vault: CredentialVault,
) {

    suspend fun search(serverId: String, query: String): SearchResults {
        val trimmed = query.trim()
        // A blank query returns four empty lists without querying the database.
        if (trimmed.isBlank()) return SearchResults(emptyList(), emptyList(), emptyList(), emptyList())
        val profileId = activeProfileId()
        // Own channels match on display name or canonical key, ignoring case, and are capped at 30
        // before merging with the logical results.
        val mine = db.liveDao()
            .myTvChannelsNow(profileId, serverId)
            .asSequence()
            .map { it.asCanonical() }
            .filter { it.displayName.contains(trimmed, true) || it.canonicalKey.contains(trimmed, true) }
            .take(30)
            .toList()
        val logical = db.liveDao().searchLogical(serverId, trimmed)
        // The user's own channels come first; duplicates by id are dropped
        return SearchResults(
            (mine + logical).distinctBy { it.id }.take(60),
            db.vodDao().search(serverId, trimmed),
            db.seriesDao().search(serverId, trimmed),
            db.epgDao().search(serverId, trimmed, System.currentTimeMillis()),
        )
    }

    suspend fun refreshSeriesEpisodes(seriesItemId: String) {
        // A missing series, server, username or password ends the refresh silently, with no fetch
        // and no write.
        val series = db.seriesDao().get(seriesItemId) ?: return
        val server = db.serverDao().get(series.serverId) ?: return
        val username = vault.username(server.id) ?: return
        val password = vault.password(server.id) ?: return
        val episodes = client.seriesEpisodes(server.baseUrl, username, password, series.seriesId)
        db.seriesDao().upsertEpisodes(
            episodes.map {
                // Row ids are prefixed with the server id, so the same remote episode id from two
                // servers stays distinct, e.g. server "s1" and episode "42" give "s1:42".
                EpisodeEntity(
                    "${server.id}:${it.id}",
                    server.id,
                    series.id,
                    it.id,
                    it.season,
                    it.episodeNum,
                    it.title,
                    it.containerExtension,
                    it.duration,
                    it.plot,
                    it.imageUrl,
                )
            },
        )
    }

}

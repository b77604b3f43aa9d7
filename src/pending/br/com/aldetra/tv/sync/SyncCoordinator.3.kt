package br.com.aldetra.tv.sync

import br.com.aldetra.tv.database.AppDatabase
import br.com.aldetra.tv.database.EpgProgramEntity
import br.com.aldetra.tv.database.ServerProfileEntity
import br.com.aldetra.tv.xtream.XtreamClient
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.ensureActive

class SyncCoordinator(
    private val db: AppDatabase,
) {
    private val client = XtreamClient()

    data class Result(
        val live: Int,
        val logical: Int,
        val variants: Int,
        val vod: Int,
        val series: Int,
        val epg: Int,
    )

    /**
     * Fallback EPG: para cada canal logico (1 variante por canal, sem duplicar EPG),
     * consulta Xtream `get_short_epg` canal por canal. Limitado a 150 canais unicos.
     */
    private suspend fun fallbackShortEpg(server: ServerProfileEntity, user: String, pass: String): Int {
        val liveDao = db.liveDao()
        val allVariants = liveDao.variantsForServer(server.id)
        // First variant per logical channel wins; the cap keeps the run to at most 150 requests.
        val variants = allVariants.distinctBy { it.logicalChannelId }.take(150)
        var inserted = 0
        // 1 chamada por vez; falhas de um canal viram lista vazia.
        for (variant in variants) {
            // runCatching also catches CancellationException, so this check is what lets
            // cancellation stop the loop between channels.
            coroutineContext.ensureActive()
            val events = runCatching {
                client.shortEpg(server.baseUrl, user, pass, variant.streamId, 8)
            }.getOrDefault(emptyList())
            if (events.isNotEmpty()) {
                db.epgDao().insert(events.map {
                    // Prefixing the server id keeps program ids apart across servers.
                    EpgProgramEntity(
                        id = "${server.id}:${it.id}",
                        serverId = server.id,
                        channelId = it.epgChannelId,
                        title = it.title,
                        description = it.description,
                        startMs = it.startEpochSeconds * 1000L,
                        endMs = it.endEpochSeconds * 1000L,
                    )
                })
                // Counts events passed to insert, not rows confirmed written.
                inserted += events.size
            }
        }
        return inserted
    }

    data class Progress(val stage: String, val done: Int = 0, val total: Int = 0)

}

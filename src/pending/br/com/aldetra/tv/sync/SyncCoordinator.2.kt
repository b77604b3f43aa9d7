package br.com.aldetra.tv.sync

import br.com.aldetra.tv.core.AppLogger
import br.com.aldetra.tv.database.AppDatabase
import br.com.aldetra.tv.database.DiagnosticEventEntity
import br.com.aldetra.tv.database.ServerProfileEntity
import br.com.aldetra.tv.xtream.XtreamClient
import java.io.File
import java.util.concurrent.CancellationException
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow

class SyncCoordinator(
    private val db: AppDatabase,
    private val client: XtreamClient,
    private val xmlTvParser: XmlTvParser,
) {
    private val progress = MutableStateFlow(RefreshProgress())
    val undoBackup = MutableStateFlow<UndoBackup?>(null)

    /**
     * Returns the number of XMLTV programs written, otherwise the short EPG count, or 0 when both
     * fail.
     */
    private suspend fun updateEpg(server: ServerProfileEntity, username: String, password: String): Int {
        val xml = File.createTempFile("aldetra-epg-", ".xml")
        return try {
            // Keep the HTTP response off the heap by streaming it to a temporary file.
            client.openXmlTv(server.baseUrl, username, password).use { response ->
                xml.outputStream().buffered().use { output -> response.input.copyTo(output) }
            }
            // Stops before parsing if the refresh was cancelled while downloading.
            coroutineContext.ensureActive()
            // A tabela só é apagada depois de confirmar pelo menos um programa
            // indexado nesta primeira passada.
            val durableRows = xml.inputStream().buffered().use { input ->
                xmlTvParser.parse(server.id, input, server.serverTimeZone) { Unit }
            }
            // With no current or future programs indexed, the stored guide is left intact and the
            // short EPG is tried instead.
            if (durableRows.programCount <= 0) {
                db.diagnosticsDao().event(DiagnosticEventEntity(
                    profileId = server.id,
                    area = "EPG",
                    message = "XMLTV recebido, mas nenhum programa atual/futuro foi indexado; preservando o guia anterior e tentando short EPG."
                ))
                return fallbackShortEpg(server, username, password)
            }
            db.epgDao().clear(server.id)
            var written = 0
            // Segunda passada grava os programas em lotes.
            xml.inputStream().buffered().use { input ->
                xmlTvParser.parse(server.id, input, server.serverTimeZone) { batch -> written += batch.size; db.epgDao().upsert(batch) }
            }
            written
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            db.diagnosticsDao().event(DiagnosticEventEntity(
                profileId = server.id,
                area = "EPG",
                message = AppLogger.sanitize(e.message ?: "Falha XMLTV")
            ))
            fallbackShortEpg(server, username, password)
        } finally {
            // runCatching keeps a failed delete from replacing the returned count or the thrown
            // exception.
            runCatching { xml.delete() }
        }
    }

    private suspend fun fallbackShortEpg(
        server: ServerProfileEntity,
        username: String,
        password: String
    ): Int =
        try {
            val programs = client.allEpg(server.baseUrl, username, password).map { program ->
                ShortEpgParser.toDomain(server.id, program, server.serverTimeZone)
            }
            // An empty short EPG returns 0 without clearing, which keeps the previous guide.
            if (programs.isEmpty()) return 0
            // A failed backup is logged under UNDO and rethrown, so the outer catch returns 0
            // before the clear below runs and the current guide stays as it was.
            try { createEpgBackup(server.id) } catch (e: CancellationException) { throw e }
            catch (e: Exception) {
                val reason = AppLogger.sanitize(e.message ?: "sem detalhe")
                db.diagnosticsDao().event(DiagnosticEventEntity(profileId = server.id, area = "UNDO", message = "Backup de segurança recusado: $reason", createdAt = System.currentTimeMillis()))
                throw IllegalStateException("Backup de segurança recusado: $reason", e)
            }
            db.epgDao().clear(server.id)
            // Writes in batches of 500. For example, 1,234 programs become batches of 500, 500 and
            // 234, and the sum returned is 1,234.
            programs.chunked(500).sumOf { batch -> db.epgDao().upsert(batch); batch.size }.also {
                db.diagnosticsDao().event(DiagnosticEventEntity(
                    profileId = server.id,
                    area = "EPG",
                    message = "Short EPG global indexou $it programas como fallback após falha/vazio no XMLTV.",
                    createdAt = System.currentTimeMillis()
                ))
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            db.diagnosticsDao().event(DiagnosticEventEntity(
                profileId = server.id,
                area = "EPG",
                message = AppLogger.sanitize(e.message ?: "Short EPG indisponível"),
                createdAt = System.currentTimeMillis()
            ))
            0
        }

    private fun RefreshEntity.refreshDetails() = details()

}

private data class RefreshCounts(
    val live: Int = 0,
    val vod: Int = 0,
    val series: Int = 0,
    val seasons: Int = 0,
    val episodes: Int = 0,
    val epg: Int = 0,
    val posters: Int = 0
)

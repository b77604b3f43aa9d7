package br.com.aldetra.tv.repository

import android.os.Build
import br.com.aldetra.tv.core.AppLogger
import br.com.aldetra.tv.database.AppDatabase
import java.util.Date

class LibraryRepository(
    private val db: AppDatabase
) {
    // Builds the plain-text diagnostics report for a server, with recent events sanitized.
    suspend fun diagnosticsReport(serverId: String): String {
        // A missing server returns a message string instead of throwing, so callers always get
        // text to show.
        val server = db.serverDao().get(serverId) ?: return "Servidor não encontrado"
        val diag = epgDiagnostics(serverId)
        // This call takes no serverId, so the events are not narrowed to this server.
        val recentEvents = db.diagnosticsDao().recent(100)
        return buildString {
            append("AldeTra 0.1.0-mobile.10\nPlataforma: Smartphone / Tablet\n")
            appendLine("Android: ${Build.VERSION.RELEASE} API ${Build.VERSION.SDK_INT}")
            appendLine("Dispositivo: ${Build.MANUFACTURER} ${Build.MODEL}")
            appendLine("Servidor: ${maskHost(server.baseUrl)}")
            appendLine("Status: ${server.status ?: "desconhecido"}")
            // Unknown counts print as "?", e.g. 2 active connections with no known limit gives
            // "Conexões: 2/?".
            appendLine("Conexões: ${server.activeConnections ?: "?"}/${server.maxConnections ?: "?"}")
            appendLine("Canais crus: ${db.liveDao().rawCount(serverId)}")
            appendLine("Canais lógicos: ${db.liveDao().logicalCount(serverId)}")
            appendLine("Minha TV virtual: ${db.liveDao().myTvChannelsNow(activeProfileId(), serverId).size} canais")
            appendLine("EPG: ${diag.programCount} programas / ${diag.channelCount} canais / ${diag.currentCount} atuais / ${diag.futureCount} futuros")
            appendLine("Timezone servidor: ${diag.timezoneServer ?: "não informado"}; dispositivo: ${diag.timezoneDevice}")
            appendLine("Eventos recentes:")
            // Date.toString renders timestamps in the device's default time zone.
            recentEvents.forEach { appendLine("${Date(it.timestamp)} [${it.category}] ${AppLogger.sanitize(it.message)}") }
        }
    }
}

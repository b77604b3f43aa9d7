package br.com.aldetra.tv.repository

import br.com.aldetra.tv.core.CredentialVault
import br.com.aldetra.tv.database.AppDatabase
import br.com.aldetra.tv.database.CanonicalChannelEntity
import br.com.aldetra.tv.database.MyTvChannelEntity
import br.com.aldetra.tv.database.ServerProfileEntity
import br.com.aldetra.tv.xtream.XtreamClient
import java.util.UUID

class LibraryRepository(
    private val db: AppDatabase,
    private val client: XtreamClient,
    private val vault: CredentialVault
) {
    // Ranks a candidate by mapping source, its confidence and how often it was seen (capped at 9).
    private fun candidateScore(scores: Map<String, Int>, canonical: CanonicalChannelEntity): Int {
        val sourceScore = when (canonical.mappingSource) {
            "MANUAL" -> 400
            "CATALOG" -> 300
            "REMOTE_CATALOG" -> 250
            else -> 0
        }
        // Worked example: a MANUAL source with confidence 80, seen 12 times, scores 400 + 80 +
        // 9*10 = 570. The cap keeps the seen count from adding more than 90.
        return sourceScore + canonical.confidence + ((scores[canonical.id] ?: 0).coerceAtMost(9) * 10)
    }

    private fun MyTvChannelEntity.asCanonical(): CanonicalChannelEntity =
        CanonicalChannelEntity(
            id = id,
            serverId = serverId,
            key = canonicalKey ?: "mytv:$lineupIndex",
            name = displayName,
            logoUrl = logoUrl,
            externalNumber = null,
            mappingSource = "MY_TV_VIRTUAL",
            confidence = 100,
            sortOrder = sortOrder,
            channelNumber = channelNumber,
            createdAt = createdAt,
            updatedAt = updatedAt
        )

    suspend fun activeProfileId(): String =
        db.profileDao().active()?.id ?: "default"

    suspend fun addServer(name: String, rawUrl: String, username: String, password: String): ServerProfileEntity {
        val baseUrl = client.normalizeBaseUrl(rawUrl)
        // Authentication runs before anything is written, so a failing login throws and stores no
        // server or credentials.
        val auth = client.authenticate(baseUrl, username, password)
        val serverId = UUID.randomUUID().toString()
        val entity = ServerProfileEntity(
            id = serverId,
            name = name.ifBlank { "Servidor" },
            baseUrl = baseUrl,
            active = true,
            status = auth.status,
            expDate = auth.expDate,
            activeCons = auth.activeCons,
            maxConnections = auth.maxConnections,
            allowedFormats = auth.allowedOutputFormats.joinToString(","),
            serverTimeZone = auth.serverTimeZone
        )
        // The server is saved and activated before its credentials are stored in the vault.
        db.serverDao().upsert(entity)
        db.serverDao().activate(serverId)
        vault.save(serverId, username, password)
        return entity
    }

    suspend fun activateServer(id: String) {
        db.serverDao().activate(id)
        val profile = db.profileDao().active()
        // The lineup is refreshed only when a profile is active.
        if (profile != null) {
            refreshMyTvClaroLineup(profile.id, id)
        }
    }

    suspend fun setServerRegion(id: String, region: String) {
        // An unknown id changes nothing.
        db.serverDao().get(id)?.let { server ->
            db.serverDao().upsert(server.copy(region = region))
        }
    }

}

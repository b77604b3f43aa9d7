package br.com.aldetra.tv.repository

import br.com.aldetra.tv.core.CredentialVault
import br.com.aldetra.tv.database.AppDatabase
import br.com.aldetra.tv.database.ChannelVariantEntity
import br.com.aldetra.tv.database.EpisodeEntity
import br.com.aldetra.tv.database.ServerProfileEntity
import br.com.aldetra.tv.database.VodItemEntity
import br.com.aldetra.tv.xtream.XtreamClient
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonPrimitive
import java.net.URI

class LibraryRepository(
    private val db: AppDatabase,
    private val client: XtreamClient,
    private val vault: CredentialVault,
) {
    /**
     * True only when a row exists.
     */
    suspend fun isMyTvChannel(id: String): Boolean = db.liveDao().myTvChannelById(id) != null
    suspend fun server(id: String): ServerProfileEntity? = db.serverDao().get(id)

    /**
     * Returns null, without calling the client, when the vault lacks either the username or the
     * password for this server id.
     */
    fun liveStreamUrl(server: ServerProfileEntity, variant: ChannelVariantEntity): String? {
        val username = vault.username(server.id) ?: return null
        val password = vault.password(server.id) ?: return null
        return client.liveUrl(server.baseUrl, username, password, variant.streamId, variant.containerExtension)
    }

    fun vodStreamUrl(server: ServerProfileEntity, item: VodItemEntity): String? {
        val username = vault.username(server.id) ?: return null
        val password = vault.password(server.id) ?: return null
        return client.vodUrl(server.baseUrl, username, password, item.streamId, item.containerExtension)
    }

    fun episodeStreamUrl(server: ServerProfileEntity, item: EpisodeEntity): String? {
        val username = vault.username(server.id) ?: return null
        val password = vault.password(server.id) ?: return null
        return client.seriesUrl(server.baseUrl, username, password, item.episodeId, item.containerExtension)
    }

    // Keeps only scheme, host and port of a URL; "***" if it cannot be parsed.
    private fun maskHost(url: String): String = runCatching {
        // URI.port is -1 when the URL has no port, so no ":port" is added then; the userinfo, path
        // and query are always dropped.
        val uri = URI(url)
        "${uri.scheme}://${uri.host}${if (uri.port > 0) ":${uri.port}" else ""}"
    }.getOrDefault("***")

    /**
     * A missing key or a JSON null gives null, but an object or array value makes jsonPrimitive
     * throw; the same holds for readInt and readBoolean.
     */
    private fun JsonObject.readString(key: String): String? = this[key]?.jsonPrimitive?.contentOrNull
    private fun JsonObject.readInt(key: String): Int? = this[key]?.jsonPrimitive?.intOrNull
    private fun JsonObject.readBoolean(key: String): Boolean? = this[key]?.jsonPrimitive?.booleanOrNull
}

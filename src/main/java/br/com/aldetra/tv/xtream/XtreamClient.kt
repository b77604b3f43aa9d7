/*
 * Fetches account details, categories, channel, film and series lists, episodes and short EPG from
 * an Xtream-style player API, and builds playback URLs for live, film and series streams. Each
 * public fetch switches to Dispatchers.IO and calls requestJson, which adds the credentials, an
 * optional action and extra parameters to player_api.php and returns the parsed JSON tree. The
 * fetch then maps that tree into model objects. A malformed list item is dropped instead of
 * failing the whole list. HTTP, timeout, lookup and parse failures reach callers as
 * XtreamException carrying an AppError category and a Portuguese message.
 */
package br.com.aldetra.tv.xtream

import android.util.Base64

import br.com.aldetra.tv.core.AppError
import br.com.aldetra.tv.core.AppErrorCategory
import br.com.aldetra.tv.core.AppLogger

import java.net.SocketTimeoutException
import java.net.URLEncoder
import java.net.UnknownHostException
import java.util.concurrent.TimeUnit

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Holds no per-account state: every method takes the base URL and credentials, so one instance can
 * serve several servers or accounts.
 */
class XtreamClient {
    /**
     * Only parseToJsonElement is called on this instance, so lenient mode is the setting that
     * takes effect here: it lets the parser accept JSON that is not strictly formed.
     */
    private val json = Json { ignoreUnknownKeys = true; isLenient = true; coerceInputValues = true }
    /**
     * Short timeouts suit the small responses of login, categories, details and EPG. The other two
     * clients are derived from it with newBuilder, so they share its connection pool and retry
     * setting.
     */
    private val apiClient: OkHttpClient =
        OkHttpClient.Builder()
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(25, TimeUnit.SECONDS)
            .writeTimeout(15, TimeUnit.SECONDS)
            .retryOnConnectionFailure(true)
            .build()

    /**
     * A read may stall up to 120 seconds between bytes, while callTimeout caps the whole exchange,
     * body included, at 180 seconds. requestJson picks this client only for the three full-list
     * actions.
     */
    private val catalogClient: OkHttpClient =
        apiClient.newBuilder()
            .connectTimeout(12, TimeUnit.SECONDS)
            .readTimeout(120, TimeUnit.SECONDS)
            .callTimeout(180, TimeUnit.SECONDS)
            .build()

    /**
     * Keeps the 120-second read limit but sets no overall call limit, so a transfer of any length
     * can continue as long as data keeps arriving.
     */
    internal val mediaClient: OkHttpClient =
        apiClient.newBuilder()
            .connectTimeout(12, TimeUnit.SECONDS)
            .readTimeout(120, TimeUnit.SECONDS)
            .build()

    fun normalizeBaseUrl(input: String): String {
        val trimmed = input.trim()
        val withScheme = if (trimmed.startsWith("http://", true) || trimmed.startsWith("https://", true)) trimmed else "http://$trimmed"
        val base = withScheme.trimEnd(*charArrayOf())
        val parsed = base.toHttpUrlOrNull() ?: throw XtreamException(AppError(AppErrorCategory.Network, "Endereço do servidor inválido.", base))
        return parsed.newBuilder().query(null).fragment(null).build().toString().trimEnd(*charArrayOf())
    }

    /**
     * Without an action, the server answers with the account object. A root that is not an object,
     * or that lacks user_info, is reported as a Parser error.
     */
    suspend fun authenticate(baseUrl: String, username: String, password: String): XtreamAccountInfo = withContext(Dispatchers.IO) {
        val root = requestJson(baseUrl, username, password, action = null) as? JsonObject ?: throw XtreamException(
            AppError(AppErrorCategory.Parser, "O servidor respondeu com um formato incompatível.")
        )
        val userInfo = root.obj("user_info") ?: throw XtreamException(
            AppError(AppErrorCategory.Parser, "O servidor respondeu com um formato incompatível.")
        )
        val serverInfo = root.obj("server_info")
        // When the boolean read yields null, the flag counts as true only if its integer value is
        // 1, so a missing auth field means rejection.
        val auth = userInfo.bool("auth") ?: (userInfo.int("auth") == 1)
        val status = userInfo.str("status")
        if (!auth) throw XtreamException(AppError(AppErrorCategory.Authentication, "Usuário ou senha inválidos."))
        // Checked after auth, so wrong credentials are reported before expiry. A null status does
        // not match and passes.
        if (status.equals("Expired", true)) throw XtreamException(AppError(AppErrorCategory.Subscription, "A assinatura desta conta está expirada."))
        XtreamAccountInfo(
            auth = auth,
            status = status,
            expDate = userInfo.long("exp_date"),
            activeCons = userInfo.int("active_cons"),
            maxConnections = userInfo.int("max_connections"),
            allowedOutputFormats = userInfo.arr("allowed_output_formats")?.mapNotNull { it.jsonPrimitive.contentOrNull }.orEmpty(),
            serverTimeZone = serverInfo?.str("timezone")
        )
    }

    /**
     * The three category wrappers differ only in the action string, and all of them are served by
     * the short-timeout client.
     */
    suspend fun liveCategories(baseUrl: String, username: String, password: String) = categories(baseUrl, username, password, "get_live_categories")
    suspend fun vodCategories(baseUrl: String, username: String, password: String) = categories(baseUrl, username, password, "get_vod_categories")
    suspend fun seriesCategories(baseUrl: String, username: String, password: String) = categories(baseUrl, username, password, "get_series_categories")

    /**
     * Uses the lenient array conversion rather than asArrayOrThrow. An item without category_id is
     * dropped, and a missing name becomes "Categoria <id>". Any exception while reading an item
     * also drops it.
     */
    internal suspend fun categories(baseUrl: String, username: String, password: String, action: String): List<XtreamCategory> = withContext(Dispatchers.IO) {
        requestJson(baseUrl, username, password, action).asArraySafe().mapNotNull {
            runCatching { it.jsonObject.let { o -> XtreamCategory(o.str("category_id") ?: return@runCatching null, o.str("category_name") ?: "Categoria ${o.str("category_id")}", o.str("parent_id")) } }.getOrNull()
        }
    }

    /**
     * An item without stream_id is dropped, and other failures are logged as warnings before the
     * item is skipped. tvArchive is true only when tv_archive equals 1, and a nameless channel 42
     * is named "Canal 42".
     */
    suspend fun liveStreams(baseUrl: String, username: String, password: String): List<XtreamLiveStream> = withContext(Dispatchers.IO) {
        requestJson(baseUrl, username, password, "get_live_streams").asArrayOrThrow("A lista de TV").mapNotNull {
            runCatching {
                val o = it.jsonObject
                val id = o.int("stream_id") ?: return@runCatching null
                XtreamLiveStream(
                    streamId = id,
                    name = o.str("name") ?: "Canal $id",
                    streamIcon = o.str("stream_icon"),
                    epgChannelId = o.str("epg_channel_id"),
                    categoryId = o.str("category_id"),
                    added = o.long("added"),
                    tvArchive = o.int("tv_archive") == 1,
                    directSource = o.str("direct_source"),
                    containerExtension = o.str("container_extension")
                )
            }
            .onFailure { AppLogger.w("Item live ignorado: ${it.message}") }
            .getOrNull()
        }
    }

    /**
     * Shares parseVod with vodInfo, so list items and detail responses follow the same fallbacks.
     */
    suspend fun vodStreams(baseUrl: String, username: String, password: String): List<XtreamVod> = withContext(Dispatchers.IO) {
        requestJson(baseUrl, username, password, "get_vod_streams").asArrayOrThrow("A lista de filmes").mapNotNull { parseVod(it) }
    }

    /**
     * The root is read with jsonObject outside any runCatching, so a non-object response throws to
     * the caller. A merge that parseVod cannot map returns null.
     */
    suspend fun vodInfo(baseUrl: String, username: String, password: String, vodId: Int): XtreamVod? = withContext(Dispatchers.IO) {
        val root = requestJson(baseUrl, username, password, "get_vod_info", mapOf("" to vodId.toString())).jsonObject
        // Some responses have no info object; the whole root is then treated as the info fields.
        val info = root.obj("info") ?: root
        val movieData = root.obj("movie_data")
        // Fields from "info" override those from "movie_data"; the requested id is always kept.
        val merged = buildJsonObject {
            movieData?.forEach { (k, v) -> put(k, v) }
            info.forEach { (k, v) -> put(k, v) }
            put("stream_id", JsonPrimitive(vodId))
        }
        parseVod(merged)
    }

    /**
     * Returns null on any exception or when no id can be read. The icon falls back to movie_image,
     * and the year to the first four characters of releasedate, so "2019-05-10" gives "2019". The
     * backdrop takes the first entry of the backdrop_path array, or else backdrop.
     */
    private fun parseVod(el: JsonElement): XtreamVod? = runCatching {
        val o = el.jsonObject
        val id = o.int("stream_id") ?: o.int("")
            ?: return@runCatching null
        XtreamVod(
            streamId = id,
            name = o.str("name") ?: "Filme $id",
            categoryId = o.str("category_id"),
            streamIcon = o.str("stream_icon") ?: o.str("movie_image"),
            containerExtension = o.str("container_extension"),
            rating = o.str("rating"),
            year = o.str("year") ?: o.str("releasedate")?.take(4),
            plot = o.str("plot"),
            genre = o.str("genre"),
            director = o.str("director"),
            cast = o.str("cast"),
            duration = o.str("duration"),
            backdrop = o.arr("backdrop_path")?.firstOrNull()?.jsonPrimitive?.contentOrNull ?: o.str("backdrop")
        )
    }.getOrNull()

    /**
     * Same pattern as the other lists, except that failed items are dropped without logging. The
     * release date is read from releaseDate or release_date, and the backdrop is only the first
     * backdrop_path entry.
     */
    suspend fun series(baseUrl: String, username: String, password: String): List<XtreamSeries> = withContext(Dispatchers.IO) {
        requestJson(baseUrl, username, password, "get_series").asArrayOrThrow("A lista de séries").mapNotNull {
            runCatching { it.jsonObject.let { o -> val id = o.int("series_id") ?: return@runCatching null; XtreamSeries(id, o.str("name") ?: "Série $id", o.str("category_id"), o.str("cover"), o.str("plot"), o.str("genre"), o.str("releaseDate") ?: o.str("release_date"), o.str("rating"), o.arr("backdrop_path")?.firstOrNull()?.jsonPrimitive?.contentOrNull) } }.getOrNull()
        }
    }

    /**
     * The episodes object is keyed by season, and a response without it yields an empty list. A
     * failing item is caught by runCatching and skipped before add runs, so it never reaches the
     * list.
     */
    suspend fun seriesEpisodes(baseUrl: String, username: String, password: String, seriesId: Int): List<XtreamEpisode> = withContext(Dispatchers.IO) {
        val root = requestJson(baseUrl, username, password, "get_series_info", mapOf("series_id" to seriesId.toString())).jsonObject
        val episodes = root.obj("episodes") ?: return@withContext emptyList()
        buildList {
            episodes.forEach { (season, arr) ->
                val seasonNumber = season.toIntOrNull() ?: 0
                arr.asArraySafe().forEachIndexed { index, el ->
                    runCatching {
                        val o = el.jsonObject
                        val info = o.obj("info")
                        add(
                            XtreamEpisode(
                                id = o.int("") ?: return@runCatching null,
                                season = o.int("season") ?: seasonNumber,
                                episodeNum = o.int("episode_num") ?: index + 1,
                                title = o.str("title") ?: "Episódio ${index + 1}",
                                containerExtension = o.str("container_extension"),
                                duration = info?.str("duration") ?: o.str("duration"),
                                plot = info?.str("plot") ?: o.str("plot"),
                                imageUrl = info?.str("movie_image") ?: info?.str("cover_big")
                            )
                        )
                    }
                }
            }
        }
    }

    // Without a stream id the server answers with the short EPG of every channel.
    suspend fun allEpg(baseUrl: String, username: String, password: String): List<XtreamEpgEvent> = shortEpg(baseUrl, username, password, null)

    /**
     * Sends limit every time but stream_id only when one is given, so streamId 42 with the default
     * limit gives stream_id=42&limit=12. A response without the event array yields an empty list.
     */
    suspend fun shortEpg(baseUrl: String, username: String, password: String, streamId: Int?, limit: Int = 12): List<XtreamEpgEvent> = withContext(Dispatchers.IO) {
        val query = listOfNotNull(streamId?.let { "stream_id" to it.toString() }, "limit" to limit.toString()).toMap()
        requestJson(baseUrl, username, password, "get_short_epg", query).jsonObject.arr("")?.mapNotNull {
            runCatching {
                val o = it.jsonObject
                // An event needs both timestamps and a channel. Without epg_channel_id the
                // requested id stands in, so in the all-channels form such events are dropped.
                val start = o.long("start_timestamp") ?: return@runCatching null
                val end = o.long("stop_timestamp") ?: return@runCatching null
                val channel = o.str("epg_channel_id") ?: streamId?.toString() ?: return@runCatching null
                XtreamEpgEvent(
                    id = o.str("") ?: "$channel-$start",
                    epgChannelId = channel,
                    title = decodeMaybeBase64(o.str("title")) ?: "Programa",
                    description = decodeMaybeBase64(o.str("description")),
                    startEpochSeconds = start,
                    endEpochSeconds = end
                )
            }.getOrNull()
        }.orEmpty()
    }

    suspend fun openXmlTv(baseUrl: String, username: String, password: String): NetworkStream =
        withContext(Dispatchers.IO, OpenXmlTvTask(baseUrl, username, password, this))

    fun liveUrl(baseUrl: String, username: String, password: String, streamId: Int, ext: String?): String =
        "$baseUrl/live/${username.encodePath()}/${password.encodePath()}/$streamId.${ext.sanitizeExt("")}"
    fun vodUrl(baseUrl: String, username: String, password: String, streamId: Int, ext: String?): String =
        "$baseUrl/movie/${username.encodePath()}/${password.encodePath()}/$streamId.${ext.sanitizeExt("")}"
    fun seriesUrl(baseUrl: String, username: String, password: String, episodeId: Int, ext: String?): String =
        "$baseUrl/series/${username.encodePath()}/${password.encodePath()}/$episodeId.${ext.sanitizeExt("")}"

    /**
     * URLEncoder does form encoding, which writes spaces as "+". Replacing them with %20 makes the
     * result valid in a path, and a literal plus is unaffected because it was already encoded as
     * %2B.
     */
    private fun String.encodePath(): String = URLEncoder.encode(this, "UTF-8").replace("+", "%20")
    private fun String?.sanitizeExt(default: String): String {
        val clean = this.orEmpty().lowercase().filter { it.isLetterOrDigit() }
        return clean.ifBlank { default }
    }

    /**
     * Performs a blocking execute, so every caller wraps it in withContext(Dispatchers.IO). The
     * username and password travel as query parameters, and the action parameter is omitted for
     * the login request.
     */
    private fun requestJson(baseUrl: String, username: String, password: String, action: String?, extra: Map<String, String> = emptyMap()) = run {
        val url = "$baseUrl/player_api.php".toHttpUrlOrNull()
            ?: throw XtreamException(AppError(AppErrorCategory.Network, "Endereço do servidor inválido."))
        val builder = url.newBuilder()
            .addQueryParameter("username", username)
            .addQueryParameter("password", password)
            .apply {
                if (action != null) addQueryParameter("action", action)
                extra.forEach { (k, v) -> addQueryParameter(k, v) }
            }
        val request = Request.Builder().url(builder.build()).header("Accept", "application/json").get().build()
        // Full catalogue downloads get the client with the longer timeouts.
        val activeClient = when (action) {
            "get_live_streams", "get_vod_streams", "get_series" -> catalogClient
            else -> apiClient
        }
        try {
            activeClient.newCall(request).execute().use { response ->
                if (response.code == 401 || response.code == 403) throw XtreamException(AppError(AppErrorCategory.Authentication, "Usuário ou senha inválidos."))
                if (!response.isSuccessful) throw XtreamException(AppError(AppErrorCategory.Network, "O servidor retornou HTTP ${response.code}."))
                // The whole body is read into memory, which is why the full-list actions rely on
                // the longer timeouts.
                val text = response.body.string()
                if (text.isBlank()) throw XtreamException(AppError(AppErrorCategory.Parser, "O servidor respondeu sem dados."))
                try {
                    json.parseToJsonElement(text)
                } catch (e: Exception) {
                    // Parse failures keep the parser message as detail and the cause. This
                    // exception then meets the outer rethrow branch, which preserves its category.
                    throw XtreamException(AppError(AppErrorCategory.Parser, "O servidor respondeu com um formato incompatível.", e.message), e)
                }
            }
        } catch (e: XtreamException) {
            // Lets exceptions already built above pass unchanged; without this branch the final
            // catch would rewrap them as Network errors.
            throw e
        } catch (e: SocketTimeoutException) {
            throw XtreamException(AppError(AppErrorCategory.Network, "Tempo de conexão esgotado."), e)
        } catch (e: UnknownHostException) {
            throw XtreamException(AppError(AppErrorCategory.Network, "Não foi possível localizar o servidor."), e)
        } catch (e: Exception) {
            // Any other failure, such as a refused connection or an I/O error, becomes a Network
            // error carrying the original message as detail.
            throw XtreamException(AppError(AppErrorCategory.Network, "Não foi possível conectar ao servidor.", e.message), e)
        }
    }

    // EPG text may come Base64-encoded; the raw value is kept when decoding fails or yields nothing readable.
    private fun decodeMaybeBase64(value: String?): String? {
        // Null or blank input is returned as it is, without attempting a decode.
        if (value.isNullOrBlank()) return value
        return runCatching {
            val decoded = String(Base64.decode(value, Base64.DEFAULT), Charsets.UTF_8)
            // Invalid Base64 makes decode throw, and getOrDefault then returns the raw value.
            if (decoded.any { it.isLetterOrDigit() }) decoded else value
        }.getOrDefault(value)
    }
}

// Stand-in for an IPTV provider's Xtream-API server, which can't be had here: player_api.php (login
// and the actions that XtreamClient sends), xmltv.php and the /live/, /movie/, /series/ stream paths.
// It answers from the JSON files in stubs/provider-data/, looking up and filtering what each request
// asks, on loopback on the port it is given (0 picks a free one; see port). The provider's media can't
// be had: every stream is 20 s of silent 8-bit mono PCM WAV at 8,000 Hz, which a player can play; a
// live one comes at the pace it plays.
package br.com.aldetra.tv.stubs

import java.io.Closeable
import java.io.File
import java.net.InetAddress
import java.net.URLDecoder
import java.text.SimpleDateFormat
import java.util.Base64
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.TimeUnit
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonObject
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer

class XtreamProviderStub(private val dataDir: File = File("stubs/provider-data"), port: Int = 0) : Closeable {
    private val server = MockWebServer()
    val port: Int get() = server.port
    val baseUrl: String get() = "http://127.0.0.1:$port"

    init {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse = handle(request.path.orEmpty())
        }
        server.start(InetAddress.getLoopbackAddress(), port)
    }

    override fun close() = server.shutdown()

    private fun data(name: String): JsonObject = Json.parseToJsonElement(File(dataDir, "$name.json").readText()).jsonObject
    private fun JsonObject.text(key: String): String? = (get(key) as? JsonPrimitive)?.content
    private fun JsonObject.list(key: String): List<JsonObject> = getValue(key).jsonArray.map { it.jsonObject }

    private fun handle(target: String): MockResponse {
        val query = target.substringAfter('?', "").split('&').filter { it.isNotEmpty() }.associate {
            URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('=', ""), "UTF-8")
        }
        val account = data("account")
        fun authorized(user: String?, pass: String?) = user == account.text("username") && pass == account.text("password")
        // Repeated slashes are merged, as web servers do by default.
        val path = target.substringBefore('?').replace(Regex("/+"), "/")
        val stream = Regex("^/(live|movie|series)/([^/]+)/([^/]+)/(\\d+)\\.\\w*$").find(path)?.groupValues
        return when {
            path == "/player_api.php" && query["action"] == null ->
                respond(200, "application/json", login(account, authorized(query["username"], query["password"])).toString())
            path == "/player_api.php" || path == "/xmltv.php" || stream != null -> {
                val ok = if (stream == null) authorized(query["username"], query["password"]) else authorized(stream[2], stream[3])
                when {
                    !ok -> respond(401, "text/plain", "Unauthorized")
                    path == "/xmltv.php" -> respond(200, "application/xml", xmltv())
                    stream != null -> streamFile(stream[1], stream[4].toInt())
                    else -> action(query)?.let { respond(200, "application/json", it.toString()) }
                        ?: respond(404, "text/plain", "Unknown action")
                }
            }
            else -> respond(404, "text/plain", "Not found")
        }
    }

    private fun login(account: JsonObject, authorized: Boolean): JsonObject = buildJsonObject {
        putJsonObject("user_info") {
            put("auth", if (authorized) 1 else 0)
            if (!authorized) return@putJsonObject
            put("username", account.text("username"))
            put("status", account.text("status"))
            put("exp_date", (System.currentTimeMillis() / 1000 + account.getValue("valid_days").jsonPrimitive.long * 86_400).toString())
            put("active_cons", "0")
            put("max_connections", account.text("max_connections"))
            put("allowed_output_formats", account.getValue("allowed_output_formats"))
        }
        putJsonObject("server_info") {
            put("url", "127.0.0.1")
            put("port", port.toString())
            put("timezone", account.text("timezone"))
            put("timestamp_now", System.currentTimeMillis() / 1000)
        }
    }

    private fun action(query: Map<String, String>): JsonElement? = when (query["action"]) {
        "get_live_categories" -> data("live").getValue("categories")
        "get_vod_categories" -> data("vod").getValue("categories")
        "get_series_categories" -> data("series").getValue("categories")
        "get_live_streams" -> data("live").getValue("streams")
        "get_vod_streams" -> data("vod").getValue("streams")
        "get_series" -> data("series").getValue("series")
        // XtreamClient sends the movie's id under the parameter "".
        "get_vod_info" -> data("vod").list("streams").firstOrNull { it.text("stream_id") == query[""] }
            ?.let { movie -> buildJsonObject { put("info", movie); put("movie_data", JsonObject(movie.filterKeys { it in setOf("stream_id", "name", "category_id", "container_extension") })) } }
            ?: JsonObject(emptyMap())
        "get_series_info" -> {
            val series = data("series")
            val id = query["series_id"]
            buildJsonObject {
                put("info", series.list("series").firstOrNull { it.text("series_id") == id } ?: JsonObject(emptyMap()))
                put("episodes", JsonObject(series.list("episodes").filter { it.text("series_id") == id }
                    .groupBy { it.text("season").orEmpty() }.mapValues { (_, episodes) -> JsonArray(episodes) }))
            }
        }
        // Upcoming programmes of the asked stream's EPG channel, or of every channel without a stream id.
        "get_short_epg" -> {
            val channel = query["stream_id"]?.let { id -> data("live").list("streams").firstOrNull { it.text("stream_id") == id }?.text("epg_channel_id") ?: "" }
            val limit = query["limit"]?.toIntOrNull() ?: 4
            val now = System.currentTimeMillis() / 1000
            val listings = programmes().filter { (channel == null || it.channel == channel) && it.stop > now }
                .groupBy { it.channel }.values.flatMap { it.sortedBy(Programme::start).take(limit) }
                .map { p ->
                    buildJsonObject {
                        put("epg_channel_id", p.channel)
                        put("title", Base64.getEncoder().encodeToString(p.title.toByteArray()))
                        put("description", Base64.getEncoder().encodeToString(p.description.toByteArray()))
                        put("start_timestamp", p.start.toString())
                        put("stop_timestamp", p.stop.toString())
                    }
                }
            // XtreamClient reads the listings under the key "".
            buildJsonObject { put("", JsonArray(listings)) }
        }
        else -> null
    }

    private class Programme(val channel: String, val start: Long, val stop: Long, val title: String, val description: String)

    // Programme times in epg.json are minutes from the start of the current hour, so the guide stays current.
    private fun programmes(): List<Programme> {
        val hour = System.currentTimeMillis() / 1000 / 3600 * 3600
        return data("epg").list("programmes").map {
            val start = hour + it.getValue("start_minutes").jsonPrimitive.long * 60
            Programme(it.text("epg_channel_id")!!, start, start + it.getValue("duration_minutes").jsonPrimitive.long * 60, it.text("title")!!, it.text("description").orEmpty())
        }
    }

    private fun xmltv(): String {
        val format = SimpleDateFormat("yyyyMMddHHmmss Z", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }
        fun esc(value: String) = value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")
        return buildString {
            append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<tv>\n")
            data("live").list("streams").distinctBy { it.text("epg_channel_id") }.forEach {
                append("<channel id=\"${esc(it.text("epg_channel_id")!!)}\"><display-name>${esc(it.text("name")!!)}</display-name></channel>\n")
            }
            programmes().forEach {
                append("<programme start=\"${format.format(it.start * 1000)}\" stop=\"${format.format(it.stop * 1000)}\" channel=\"${esc(it.channel)}\">")
                append("<title>${esc(it.title)}</title><desc>${esc(it.description)}</desc></programme>\n")
            }
            append("</tv>\n")
        }
    }

    // RIFF/WAVE header of 8-bit mono PCM at 8,000 Hz whose data runs to the end of a body of the given size.
    private fun wavHeader(bodySize: Int): ByteArray = java.nio.ByteBuffer.allocate(44).order(java.nio.ByteOrder.LITTLE_ENDIAN)
        .put("RIFF".toByteArray()).putInt(bodySize - 8).put("WAVEfmt ".toByteArray()).putInt(16)
        .putShort(1).putShort(1).putInt(8_000).putInt(8_000).putShort(1).putShort(8)
        .put("data".toByteArray()).putInt(bodySize - 44).array()

    // A stream path of a known id, with any extension or none, serves the silent WAV.
    private fun streamFile(kind: String, id: Int): MockResponse {
        val known = when (kind) {
            "live" -> data("live").list("streams").any { it.text("stream_id") == id.toString() }
            "movie" -> data("vod").list("streams").any { it.text("stream_id") == id.toString() }
            else -> data("series").list("episodes").any { it.text("") == id.toString() }
        }
        if (!known) return respond(404, "text/plain", "Not found")
        val body = ByteArray(44 + 8_000 * 20) { 0x80.toByte() }
        wavHeader(body.size).copyInto(body)
        // A live stream arrives as it is made, a second of sound each second; movies and episodes at once.
        return respond(200, "audio/wav", body).apply { if (kind == "live") throttleBody(8_000, 1, TimeUnit.SECONDS) }
    }

    private fun respond(code: Int, type: String, body: String) = respond(code, type, body.toByteArray())

    private fun respond(code: Int, type: String, body: ByteArray): MockResponse =
        MockResponse().setResponseCode(code).setHeader("Content-Type", type).setBody(Buffer().write(body))
}

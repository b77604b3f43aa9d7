package br.com.aldetra.tv.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.MessageDigest
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Stand-in for the AldeTra update server, which can't be had here. On loopback, on the port it is
 * given, it serves the newest release's metadata at GET /api/v1/update/latest (the fields of
 * UpdateRelease and "required") and the release file itself at GET /download/<file name>. The
 * SHA-256 and the size are computed from the file on each request.
 */
class UpdateServerStub(
    port: Int,
    private val file: File,
    private val versionName: String,
    private val versionCode: Int,
    private val required: Boolean = false,
    private val releaseNotes: String? = null,
) : AutoCloseable {
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
    val port: Int get() = server.address.port

    init {
        server.createContext("/api/v1/update/latest") { exchange -> latest(exchange) }
        server.createContext("/download/") { exchange -> download(exchange) }
        server.start()
    }

    private fun latest(exchange: HttpExchange) {
        val bytes = file.readBytes()
        val sha256 = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }
        val body = buildJsonObject {
            put("versionName", versionName)
            put("versionCode", versionCode)
            put("apkUrl", "http://${server.address.address.hostAddress}:$port/download/${file.name}")
            put("sha256", sha256)
            put("fileSize", bytes.size.toLong())
            put("releaseNotes", releaseNotes)
            put("publishedAt", java.time.Instant.ofEpochMilli(file.lastModified()).toString())
            put("required", required)
        }
        send(exchange, 200, "application/json", body.toString().toByteArray())
    }

    private fun download(exchange: HttpExchange) {
        val name = exchange.requestURI.path.removePrefix("/download/")
        if (name == file.name) send(exchange, 200, "application/vnd.android.package-archive", file.readBytes())
        else send(exchange, 404, "text/plain", "not found".toByteArray())
    }

    private fun send(exchange: HttpExchange, code: Int, type: String, bytes: ByteArray) {
        exchange.responseHeaders.add("Content-Type", type)
        exchange.sendResponseHeaders(code, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    override fun close() = server.stop(0)
}

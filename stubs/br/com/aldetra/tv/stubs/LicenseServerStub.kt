// Stand-in for the AldeTra licence server: answers /api/v1/device/register and /api/v1/license/status
// on loopback, always refusing with the JSON error shape that LicenseClient reads ({"code", "message"}).
package br.com.aldetra.tv.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

class LicenseServerStub(port: Int = 0) : AutoCloseable {
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
    val port: Int get() = server.address.port

    init {
        server.createContext("/api/v1/device/register", ::refuse)
        server.createContext("/api/v1/license/status", ::refuse)
        server.start()
    }

    private fun refuse(exchange: HttpExchange) {
        exchange.requestBody.readBytes()
        val body = buildJsonObject {
            put("code", CODE)
            put("message", MESSAGE)
        }.toString().toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        exchange.sendResponseHeaders(403, body.size.toLong())
        exchange.responseBody.use { it.write(body) }
    }

    override fun close() = server.stop(0)

    companion object {
        const val CODE = "DEVICE_NOT_AUTHORIZED"
        const val MESSAGE = "Este aparelho não está autorizado pelo servidor de licenças."
    }
}

/*
 * Sends licensing requests to the server at baseUrl as JSON POSTs and returns the parsed JSON
 * object. register and status each build a request body from a LicenseIdentity and pass it to
 * post, which runs the blocking OkHttp call on the IO dispatcher. post reads the whole body,
 * rejects a blank body or one that is not a JSON object with an IOException, and turns any non-2xx
 * response into a LicenseApiException carrying the server's code and message. The single
 * OkHttpClient is built once per LicenseClient and shared by every call.
 */
package br.com.aldetra.tv.licensing

import android.content.Context
import android.os.Build
import br.com.aldetra.tv.updater.LegacyUpdateTls
import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

class LicenseClient(
    private val baseUrl: String,
    context: Context,
) {
    /**
     * Lenient parsing lets post accept text a strict parser would reject; the other two flags only
     * matter for typed decoding, which this class does not do.
     */
    private val json = Json {
        ignoreUnknownKeys = true
        isLenient = true
        coerceInputValues = true
    }

    /**
     * Timeouts and connection retry are set after LegacyUpdateTls.apply has received the builder,
     * so they are applied on top of whatever it configures.
     */
    private val client = LegacyUpdateTls.apply(context, OkHttpClient.Builder())
        .connectTimeout(8, TimeUnit.SECONDS)
        .readTimeout(12, TimeUnit.SECONDS)
        .writeTimeout(10, TimeUnit.SECONDS)
        .retryOnConnectionFailure(true)
        .build()

    /**
     * Registration adds the OS release and the device maker and model to the fields that status
     * also sends; both send the same fixed app version and version code.
     */
    suspend fun register(identity: LicenseIdentity): JsonObject =
        post(
            path = "/api/v1/device/register",
            body = buildJsonObject {
                put("installation_id", identity.installationId)
                put("device_hash", identity.deviceHash)
                put("device_secret", identity.deviceSecret)
                put("app_version", "0.1.0-mobile.10")
                put("version_code", 10)
                put("platform", "mobile")
                // Falls back to the SDK level as text, for example "34", when RELEASE is null.
                put("android_version", Build.VERSION.RELEASE ?: Build.VERSION.SDK_INT.toString())
                put("manufacturer", Build.MANUFACTURER ?: "")
                put("model", Build.MODEL ?: "")
            },
        )

    suspend fun status(identity: LicenseIdentity): JsonObject =
        post(
            path = "/api/v1/license/status",
            body = buildJsonObject {
                put("installation_id", identity.installationId)
                put("device_hash", identity.deviceHash)
                put("device_secret", identity.deviceSecret)
                put("app_version", "0.1.0-mobile.10")
                put("version_code", 10)
                put("platform", "mobile")
            },
        )

    private suspend fun post(path: String, body: JsonObject): JsonObject = withContext(Dispatchers.IO) {
        val url = baseUrl.trimEnd(*charArrayOf()) + path
        val request = Request.Builder()
            .url(url)
            .header("Accept", "application/json")
            .post(body.toString().toRequestBody(JSON))
            .build()
        // use closes the response even when parsing or the status check throws.
        client.newCall(request).execute().use { response ->
            val text = response.body.string()
            if (text.isBlank()) throw IOException("Licensing server returned an empty response (HTTP ${response.code}).")
            // The body is parsed before the status is checked, so an error response whose body is
            // not a JSON object surfaces as this IOException, not as LicenseApiException.
            val obj = runCatching { json.parseToJsonElement(text).jsonObject }
                .getOrElse { throw IOException("Licensing server returned invalid JSON.", it) }
            // Missing fields fall back to defaults: a 503 with no code field yields code HTTP_503
            // and the generic message.
            if (!response.isSuccessful) {
                val code = obj["code"]?.toString()?.trim(*charArrayOf())
                    ?: "HTTP_${response.code}"
                val message = obj["message"]?.toString()?.trim(*charArrayOf())
                    ?: "Licensing request failed."
                throw LicenseApiException(code, message, response.code)
            }
            obj
        }
    }

    companion object {
        private val JSON = "application/json; charset=utf-8".toMediaType()
    }
}

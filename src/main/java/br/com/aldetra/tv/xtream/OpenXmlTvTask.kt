/*
 * Builds the XMLTV address from the base URL and credentials, runs a GET on the client's media
 * HTTP client and returns the still-open response as a [NetworkStream]. A base URL that cannot be
 * parsed raises a Network-category error, and a non-2xx reply raises an EPG-category one that
 * includes the status.
 */
package br.com.aldetra.tv.xtream

import br.com.aldetra.tv.core.AppError
import br.com.aldetra.tv.core.AppErrorCategory
import kotlinx.coroutines.CoroutineScope
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.Request

/**
 * Opens the server's XMLTV feed as a [NetworkStream].
 */
internal class OpenXmlTvTask(
    private val baseUrl: String,
    private val username: String,
    private val password: String,
    private val client: XtreamClient,
) : suspend (CoroutineScope) -> NetworkStream {

    override suspend fun invoke(scope: CoroutineScope): NetworkStream {
        // Credentials are passed as query parameters of `<baseUrl>/xmltv.php`.
        val xmltvUrl = "$baseUrl/xmltv.php".toHttpUrlOrNull()?.newBuilder()
            ?.addQueryParameter("username", username)
            ?.addQueryParameter("password", password)
            ?.build()
            ?: throw XtreamException(AppError(AppErrorCategory.Network, "Endereço de EPG inválido."))
        val request = Request.Builder().url(xmltvUrl).get().build()
        // execute() blocks the calling thread until the response headers arrive.
        val response = client.mediaClient.newCall(request).execute()
        if (!response.isSuccessful) {
            val code = response.code
            // The failed response never leaves this method, so it is closed here. A successful one
            // stays open for NetworkStream.
            response.close()
            throw XtreamException(AppError(AppErrorCategory.EPG, "Não foi possível atualizar o EPG (HTTP $code)."))
        }
        return NetworkStream(response)
    }
}

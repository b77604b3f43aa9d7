/*
 * Licensing error carrying the server's code, message and HTTP status.
 */
package br.com.aldetra.tv.licensing

import java.io.IOException

class LicenseApiException(
    val code: String,
    override val message: String,
    val httpCode: Int,
) : IOException(message)

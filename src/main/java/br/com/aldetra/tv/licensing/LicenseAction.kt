/*
 * Holds an optional action type, URL and activation code.
 */
package br.com.aldetra.tv.licensing

data class LicenseAction(
    val type: String? = null,
    val url: String? = null,
    val activationCode: String? = null,
)

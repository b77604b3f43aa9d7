/*
 * Immutable license state: a code plus optional message, action, expiry, activation code and cache
 * flag, with usage taken from the code.
 */
package br.com.aldetra.tv.licensing

data class LicenseSnapshot(
    val code: LicenseCode,
    val message: String? = null,
    val action: LicenseAction = LicenseAction(),
    val expiresAtEpochMs: Long? = null,
    val activationCode: String? = null,
    val fromCache: Boolean = false,
) {
    val allowsUsage: Boolean
        get() = code.allowsUsage
}

/*
 * Licensing states the app can be in; only TRIAL and ACTIVE permit usage.
 */
package br.com.aldetra.tv.licensing

enum class LicenseCode {
    CHECKING,
    NEW,
    TRIAL,
    ACTIVE,
    TRIAL_EXPIRED,
    LICENSE_EXPIRED,
    SUSPENDED,
    REVOKED,
    UPDATE_REQUIRED,
    NETWORK_REQUIRED,
    CONFIG_ERROR,
    SERVER_ERROR;

    val allowsUsage: Boolean
        get() = this == TRIAL || this == ACTIVE
}

/*
 * Keeps one device secret in private SharedPreferences: the first call creates it and commits it
 * synchronously, and later calls return the stored value.
 */
package br.com.aldetra.tv.licensing

import android.content.Context

class SecureLicenseStorage(context: Context) {
    private val prefs = context.getSharedPreferences("aldetra_license_secure", Context.MODE_PRIVATE)

    fun getOrCreateDeviceSecret(): String =
        prefs.getString(KEY_DEVICE_SECRET, null) ?: LicenseIdentity.newSecret().also {
            prefs.edit().putString(KEY_DEVICE_SECRET, it).commit()
        }

    companion object {
        private const val KEY_DEVICE_SECRET = "device_secret"
    }
}

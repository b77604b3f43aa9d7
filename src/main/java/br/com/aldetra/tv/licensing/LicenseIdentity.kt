/*
 * Supplies the device identifiers that licensing requests send: a per-install UUID kept in private
 * SharedPreferences, a secret obtained from SecureLicenseStorage, and a hash built from ANDROID_ID
 * and Build fields. Each property is read again or recomputed on every access instead of being
 * cached in a field.
 */
package br.com.aldetra.tv.licensing

import android.content.Context
import android.os.Build
import android.provider.Settings
import android.util.Base64
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.UUID

class LicenseIdentity(private val context: Context) {
    private val prefs = context.getSharedPreferences("aldetra_license_identity", Context.MODE_PRIVATE)

    val installationId: String
        get() = prefs.getString(KEY_INSTALLATION_ID, null) ?: UUID.randomUUID().toString().also {
            prefs.edit().putString(KEY_INSTALLATION_ID, it).commit()
        }

    val deviceSecret: String
        get() = SecureLicenseStorage(context).getOrCreateDeviceSecret()

    /**
     * Overwrites the stored id, after which installationId returns the replacement.
     */
    fun rotateInstallationId(): String {
        val replacement = UUID.randomUUID().toString()
        prefs.edit().putString(KEY_INSTALLATION_ID, replacement).commit()
        return replacement
    }

    val deviceHash: String
        get() {
            // A thrown exception or a null ANDROID_ID becomes an empty string, so only the Build
            // fields then vary the hash input.
            val androidId = runCatching {
                Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
            }.getOrNull().orEmpty()
            val hardwareFingerprint = listOf(
                Build.BRAND.orEmpty(),
                Build.MANUFACTURER.orEmpty(),
                Build.MODEL.orEmpty(),
                Build.DEVICE.orEmpty(),
                Build.PRODUCT.orEmpty(),
                Build.BOARD.orEmpty(),
                Build.HARDWARE.orEmpty(),
            ).joinToString("|")
            return sha256("aldetra-device-v1|$androidId|$hardwareFingerprint")
        }

    companion object {
        private const val KEY_INSTALLATION_ID = "installation_id"

        private fun sha256(value: String): String {
            val digest = MessageDigest.getInstance("SHA-256").digest(value.toByteArray(Charsets.UTF_8))
            return digest.joinToString("") { "".format(it.toInt() and 0xff) }
        }

        /**
         * 32 random bytes encode to 43 URL-safe Base64 characters, with no padding and no line
         * breaks.
         */
        fun newSecret(): String {
            val bytes = ByteArray(32)
            SecureRandom().nextBytes(bytes)
            return Base64.encodeToString(bytes, Base64.NO_PADDING or Base64.NO_WRAP or Base64.URL_SAFE)
        }
    }
}

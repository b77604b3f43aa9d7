/*
 * Stores a numeric parental PIN as a salted PBKDF2 hash in private shared preferences and checks
 * entered PINs against it. setPin picks the first algorithm the device offers, hashes with a fresh
 * 16-byte salt and saves salt, hash and algorithm name together; verify reads those back and
 * recomputes. hasPin looks only at the hash key, and clear removes all three while keeping the
 * initialized flag.
 */
package br.com.aldetra.tv.core

import android.content.Context
import android.content.SharedPreferences
import android.util.Base64
import java.security.SecureRandom
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.PBEKeySpec

class PinManager(context: Context) {
    private val prefs: SharedPreferences = context.getSharedPreferences("parental_pin", Context.MODE_PRIVATE)

    init {
        // On first use no PIN is installed: the owner chooses one in the settings
        if (!prefs.getBoolean(KEY_DEFAULTS_INITIALIZED, false)) {
            prefs.edit().putBoolean(KEY_DEFAULTS_INITIALIZED, true).apply()
        }
    }

    fun hasPin(): Boolean = prefs.contains(KEY_HASH)

    fun setPin(pin: String) {
        // Only 4 to 8 digits are accepted; anything else makes require throw
        // IllegalArgumentException.
        require(pin.length in 4..8 && pin.all(Char::isDigit))
        val algorithm = firstAvailableAlgorithm()
        val salt = ByteArray(16).also { SecureRandom().nextBytes(it) }
        val hash = hash(pin, salt, algorithm)
        prefs.edit()
            .putString(KEY_SALT, Base64.encodeToString(salt, Base64.NO_WRAP))
            .putString(KEY_HASH, Base64.encodeToString(hash, Base64.NO_WRAP))
            .putString(KEY_ALGORITHM, algorithm)
            .apply()
    }

    fun verify(pin: String): Boolean {
        // Same 4-to-8-digit rule as setPin, but a bad entry returns false instead of throwing,
        // before any hashing.
        if (pin.length !in 4..8 || pin.any { !it.isDigit() }) return false
        val salt = prefs.getString(KEY_SALT, null)?.let { Base64.decode(it, Base64.NO_WRAP) } ?: return false
        val expected = prefs.getString(KEY_HASH, null)?.let { Base64.decode(it, Base64.NO_WRAP) } ?: return false
        // Without a stored algorithm name, each known algorithm is tried in turn.
        val algorithms = prefs.getString(KEY_ALGORITHM, null)?.let(::listOf) ?: ALGORITHMS
        // A provider error for one algorithm counts as a mismatch rather than escaping.
        return algorithms.any { algorithm ->
            runCatching { hash(pin, salt, algorithm).contentEquals(expected) }.getOrDefault(false)
        }
    }

    fun clear() {
        prefs.edit()
            .remove(KEY_SALT)
            .remove(KEY_HASH)
            .remove(KEY_ALGORITHM)
            .putBoolean(KEY_DEFAULTS_INITIALIZED, true)
            .apply()
    }

    /**
     * Throws IllegalStateException when neither PBKDF2 variant is available.
     */
    private fun firstAvailableAlgorithm(): String =
        ALGORITHMS.firstOrNull { algorithm ->
            runCatching { SecretKeyFactory.getInstance(algorithm) }.isSuccess
        } ?: error("Nenhum algoritmo PBKDF2 compatível está disponível neste dispositivo")

    /**
     * Iterations and key length are not stored, so changing these constants makes existing hashes
     * fail to verify.
     */
    private fun hash(pin: String, salt: ByteArray, algorithm: String): ByteArray =
        SecretKeyFactory.getInstance(algorithm)
            .generateSecret(PBEKeySpec(pin.toCharArray(), salt, ITERATIONS, KEY_LENGTH_BITS))
            .encoded

    companion object {
        private const val KEY_SALT = "salt"
        private const val KEY_HASH = "hash"
        private const val KEY_ALGORITHM = "algorithm"
        private const val KEY_DEFAULTS_INITIALIZED = "defaults_initialized"
        private const val ITERATIONS = 120_000
        private const val KEY_LENGTH_BITS = 256
        private val ALGORITHMS = listOf("PBKDF2WithHmacSHA256", "PBKDF2WithHmacSHA1")
    }
}

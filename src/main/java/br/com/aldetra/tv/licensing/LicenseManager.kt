/*
 * Tracks the device's license state as a StateFlow, checked against a license server on a
 * background IO scope. The first check registers the device and later ones ask for status. Each
 * server answer or API error is cached in SharedPreferences, mapped by fromAnswer into a
 * LicenseSnapshot and published by schedule. schedule also launches a follow-up job built from the
 * six-hour interval, or the one-minute interval when offline. start launches the first check and
 * refreshNow runs one on demand; the synchronized methods swap the check and scheduled jobs, so
 * only the latest follow-up stays active.
 */
package br.com.aldetra.tv.licensing

import android.app.Application
import android.content.Context
import br.com.aldetra.tv.R
import java.io.IOException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put

class LicenseManager(app: Application) {
    private val client = LicenseClient(app.getString(R.string.license_server_url), app)
    private val identity = LicenseIdentity(app)
    private val prefs = app.getSharedPreferences("aldetra_license_state", Context.MODE_PRIVATE)
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * The state reads CHECKING until the first check publishes a snapshot.
     */
    private val _state = MutableStateFlow(LicenseSnapshot(LicenseCode.CHECKING))
    val state: StateFlow<LicenseSnapshot> = _state.asStateFlow()
    private var check: Job? = null
    private var scheduled: Job? = null

    /**
     * Only the very first call starts a check; once check has been set, later calls do nothing.
     */
    fun start() {
        if (check == null) refreshNow()
    }

    @Synchronized
    fun refreshNow() {
        // Only a check still waiting for its answer makes this a no-op: one that has published its
        // answer has also scheduled the next check, so a refresh asked for after that one runs.
        if (check?.isActive == true && scheduled?.isActive != true) return
        scheduled?.cancel()
        check = scope.launch { check() }
    }

    private suspend fun check() {
        val answer = try {
            // The registered flag is set only after register returns without throwing, so a failed
            // registration is tried again on the next check.
            if (prefs.getBoolean(KEY_REGISTERED, false)) {
                client.status(identity)
            } else {
                client.register(identity).also { prefs.edit().putBoolean(KEY_REGISTERED, true).apply() }
            }
        } catch (e: LicenseApiException) {
            // An API error becomes an answer object holding its code and message, then is cached
            // and mapped like a server answer.
            buildJsonObject {
                put("code", e.code)
                put("message", e.message)
            }
        } catch (e: IOException) {
            // Offline: the last answer stands (it can only block), else the device must go online.
            schedule(
                prefs.getString(KEY_LAST_ANSWER, null)
                    ?.let { fromAnswer(Json.parseToJsonElement(it).jsonObject).copy(fromCache = true) }
                    ?: LicenseSnapshot(LicenseCode.NETWORK_REQUIRED),
                LicenseManagerScheduleOfflineRecheckClosure(OFFLINE_RECHECK_MS, this),
            )
            return
        } catch (e: IllegalArgumentException) {
            _state.value = LicenseSnapshot(LicenseCode.CONFIG_ERROR, e.message)
            return
        }
        prefs.edit().putString(KEY_LAST_ANSWER, answer.toString()).apply()
        schedule(fromAnswer(answer), LicenseManagerScheduleNextClosure(NEXT_CHECK_MS, this))
    }

    @Synchronized
    private fun schedule(snapshot: LicenseSnapshot, block: suspend (CoroutineScope) -> Unit) {
        _state.value = snapshot
        scheduled?.cancel()
        scheduled = scope.launch(block = block)
    }

    private fun fromAnswer(answer: JsonObject): LicenseSnapshot {
        val action = answer["action"] as? JsonObject
        // The code must equal an enum name exactly; a missing or unknown code maps to
        // SERVER_ERROR.
        val named = LicenseCode.entries.firstOrNull { it.name == answer.text("code") } ?: LicenseCode.SERVER_ERROR
        return LicenseSnapshot(
            // Usage is granted only by a signed answer, and this build holds no public key to verify one.
            code = if (named.allowsUsage || named == LicenseCode.CHECKING) LicenseCode.CONFIG_ERROR else named,
            message = answer.text("message"),
            action = LicenseAction(action?.text("type"), action?.text("url"), action?.text("activation_code")),
            expiresAtEpochMs = (answer["expires_at"] as? JsonPrimitive)?.longOrNull,
            activationCode = answer.text("activation_code") ?: action?.text("activation_code"),
        )
    }

    /**
     * A missing key, a nested object or array, or a JSON null all give null.
     */
    private fun JsonObject.text(key: String): String? = (this[key] as? JsonPrimitive)?.contentOrNull

    companion object {
        private const val KEY_REGISTERED = "registered"
        private const val KEY_LAST_ANSWER = "last_answer"
        /**
         * 6 × 60 × 60 × 1000 = 21,600,000 ms, six hours; the offline interval below is 60,000 ms.
         */
        private const val NEXT_CHECK_MS = 6 * 60 * 60 * 1000L
        private const val OFFLINE_RECHECK_MS = 60 * 1000L
    }
}

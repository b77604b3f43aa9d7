/*
 * Persists the app's technical playback and interface settings in a Preferences DataStore and
 * exposes them as a TechnicalSettings flow. Reading maps each raw key to a field and substitutes a
 * default when the key is absent. Writing overwrites every key at once from a full
 * TechnicalSettings value. Enums are stored as their name strings and parsed back with valueOf, so
 * the read and write sides must share the Keys object and the same enum names.
 */
package br.com.aldetra.tv.repository

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import br.com.aldetra.tv.core.CodecPreference
import br.com.aldetra.tv.core.QualityPreference
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

// Preferências técnicas do app, num único arquivo de DataStore.
private val Context.dataStore: DataStore<Preferences> by preferencesDataStore(name = "settings")

/**
 * Each collector of technical re-emits whenever the DataStore changes, including after update. For
 * example, a stored quality string that is no longer a QualityPreference constant makes valueOf
 * throw, and runCatching turns that into AUTO. A missing overlay_seconds key yields 5, and any
 * missing boolean key yields true.
 */
class SettingsRepository(private val context: Context) {
    // Stored enum names that no longer parse fall back to the defaults.
    val technical: Flow<TechnicalSettings> = context.dataStore.data.map { p ->
        TechnicalSettings(
            quality = runCatching { QualityPreference.valueOf(p[Keys.quality] ?: "AUTO") }
                .getOrDefault(QualityPreference.AUTO),
            codec = runCatching { CodecPreference.valueOf(p[Keys.codec] ?: "AUTO") }
                .getOrDefault(CodecPreference.AUTO),
            allowRegionalFallback = p[Keys.regionalFallback] ?: true,
            autoFailover = p[Keys.autoFailover] ?: true,
            autoUpgrade = p[Keys.autoUpgrade] ?: true,
            manualQualityCanDowngrade = p[Keys.manualDowngrade] ?: true,
            overlaySeconds = p[Keys.overlaySeconds] ?: 5,
            showChannelNumber = p[Keys.showNumber] ?: true,
            showQuality = p[Keys.showQuality] ?: true,
            circularZapping = p[Keys.circularZapping] ?: true,
            autoplayNextEpisode = p[Keys.autoplayNext] ?: true,
            showOptionalUpdatesAutomatically = p[Keys.showOptionalUpdatesAutomatically] ?: true,
            startupDestination = runCatching { StartupDestination.valueOf(p[Keys.startupDestination] ?: "LIVE") }.getOrDefault(StartupDestination.LIVE),
            hideBlockedContent = p[Keys.hideBlockedContent] ?: true
        )
    }
    // Writes all fourteen keys inside one edit transaction, so collectors see either the old
    // settings or the new ones, never a mix. Because every field is overwritten, callers must pass
    // a complete value; to change one field, copy the current settings and alter only that field.
    suspend fun update(value: TechnicalSettings) { context.dataStore.edit { p ->
        p[Keys.quality]=value.quality.name; p[Keys.codec]=value.codec.name; p[Keys.regionalFallback]=value.allowRegionalFallback
        p[Keys.autoFailover]=value.autoFailover; p[Keys.autoUpgrade]=value.autoUpgrade; p[Keys.manualDowngrade]=value.manualQualityCanDowngrade
        p[Keys.overlaySeconds]=value.overlaySeconds; p[Keys.showNumber]=value.showChannelNumber; p[Keys.showQuality]=value.showQuality
        p[Keys.circularZapping]=value.circularZapping; p[Keys.autoplayNext]=value.autoplayNextEpisode
        p[Keys.showOptionalUpdatesAutomatically]=value.showOptionalUpdatesAutomatically; p[Keys.startupDestination]=value.startupDestination.name; p[Keys.hideBlockedContent]=value.hideBlockedContent
    } }
    // These string names are the on-disk identifiers. Renaming one orphans previously saved
    // values, and the read side then falls back to its default. Each key's type must also match
    // the type that update writes to it.
    private object Keys {
        val quality = stringPreferencesKey("quality"); val codec = stringPreferencesKey("codec")
        val regionalFallback = booleanPreferencesKey("regional_fallback"); val autoFailover = booleanPreferencesKey("auto_failover")
        val autoUpgrade = booleanPreferencesKey("auto_upgrade"); val manualDowngrade = booleanPreferencesKey("manual_downgrade")
        val overlaySeconds = intPreferencesKey("overlay_seconds"); val showNumber = booleanPreferencesKey("show_number")
        val showQuality = booleanPreferencesKey("show_quality"); val circularZapping = booleanPreferencesKey("circular_zapping")
        val autoplayNext = booleanPreferencesKey("autoplay_next")
        val showOptionalUpdatesAutomatically = booleanPreferencesKey("show_optional_updates_automatically")
        val startupDestination = stringPreferencesKey("startup_destination")
        val hideBlockedContent = booleanPreferencesKey("hide_blocked_content")
    }
}

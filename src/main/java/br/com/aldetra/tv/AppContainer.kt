/*
 * Builds and holds the app's shared services once per Application. The database, credential vault,
 * Xtream client, catalogs, settings, licensing and updates are created eagerly in declaration
 * order, while the player is created lazily on first access. Order matters because Kotlin runs
 * property initializers top to bottom, so sync is built before library. The background and resume
 * helpers act on the player only if it already exists, so calling them never builds one.
 */
package br.com.aldetra.tv

import android.app.Application
import android.util.Log
import br.com.aldetra.tv.core.CredentialVault
import br.com.aldetra.tv.core.PinManager
import br.com.aldetra.tv.database.AppDatabase
import br.com.aldetra.tv.licensing.LicenseManager
import br.com.aldetra.tv.matcher.CanonicalCatalogRepository
import br.com.aldetra.tv.matcher.ChannelNameNormalizer
import br.com.aldetra.tv.matcher.RegionalAffiliateRepository
import br.com.aldetra.tv.player.SmartPlayerController
import br.com.aldetra.tv.repository.AdultContentPolicy
import br.com.aldetra.tv.repository.LibraryRepository
import br.com.aldetra.tv.repository.SettingsRepository
import br.com.aldetra.tv.sync.SyncCoordinator
import br.com.aldetra.tv.sync.XmlTvParser
import br.com.aldetra.tv.updater.AppUpdateManager
import br.com.aldetra.tv.xtream.XtreamClient

class AppContainer(app: Application) {
    val database = AppDatabase.create(app)
    val vault = CredentialVault(app)
    val pinManager = PinManager(app)
    val xtream = XtreamClient()
    val normalizer = ChannelNameNormalizer()
    val catalog = CanonicalCatalogRepository(app)
    val regionalCatalog = RegionalAffiliateRepository(app, normalizer)
    val settings = SettingsRepository(app)
    val licensing = LicenseManager(app)
    val updates = AppUpdateManager(app)
    val adultContentPolicy = AdultContentPolicy(app, database)
    /**
     * Synchronized lazy so concurrent first accesses build a single controller. Deferring creation
     * also means library, which is initialized further down, is already set when the player is
     * first read after construction.
     */
    private val playerDelegate = lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
        CrashDiagnostics.mark(app, "Creating SmartPlayerController")
        SmartPlayerController(app, library, settings, database).also {
            CrashDiagnostics.mark(app, "SmartPlayerController created")
        }
    }
    val player: SmartPlayerController get() = playerDelegate.value
    /**
     * Lets callers inspect the player without triggering its construction.
     */
    fun initializedPlayerOrNull(): SmartPlayerController? =
        if (playerDelegate.isInitialized()) playerDelegate.value else null

    fun stopPlayerForBackgroundIfInitialized() {
        if (playerDelegate.isInitialized()) {
            // Failures are logged rather than rethrown, so a failing player cannot abort the
            // caller's lifecycle handling.
            runCatching { playerDelegate.value.stopForBackground() }
                .onFailure { Log.e("AldeTra", "Unable to stop player", it) }
        }
    }

    fun stopPlayerForMobileBackgroundIfInitialized() {
        if (playerDelegate.isInitialized()) {
            runCatching { playerDelegate.value.stopForMobileBackground() }
                .onFailure { Log.e("AldeTra", "Unable to pause mobile player", it) }
        }
    }

    fun resumePlayerFromMobileBackgroundIfInitialized() {
        if (playerDelegate.isInitialized()) {
            runCatching { playerDelegate.value.resumeFromMobileBackground() }
                .onFailure { Log.e("AldeTra", "Unable to resume mobile player", it) }
        }
    }
    /**
     * Must stay above library, which receives sync as a constructor argument.
     */
    val sync = SyncCoordinator(database, vault, xtream, normalizer, catalog, regionalCatalog, XmlTvParser())
    val library = LibraryRepository(database, xtream, vault, normalizer, sync, adultContentPolicy)
}

/*
 * Drives SmartPlayerController end to end against XtreamProviderStub under Robolectric. Setup
 * syncs a server and reduces live playback to SporTV's logical channel with two variants. The
 * tests check variant choice by quality setting, failover on errors and on long buffering, VOD
 * resume, episode playback, and stop and resume for mobile background. The controller posts work
 * to the main looper, so the tests pump it through shadowOf and poll with waitUntil. The database
 * is created as a file instead of in memory.
 */
package br.com.aldetra.tv.player

import android.app.Application
import android.os.Looper
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.test.core.app.ApplicationProvider
import br.com.aldetra.tv.core.CredentialVault
import br.com.aldetra.tv.core.QualityPreference
import br.com.aldetra.tv.database.AppDatabase
import br.com.aldetra.tv.database.ServerProfileEntity
import br.com.aldetra.tv.matcher.CanonicalCatalogRepository
import br.com.aldetra.tv.matcher.ChannelNameNormalizer
import br.com.aldetra.tv.matcher.RegionalAffiliateRepository
import br.com.aldetra.tv.repository.AdultContentPolicy
import br.com.aldetra.tv.repository.LibraryRepository
import br.com.aldetra.tv.repository.SettingsRepository
import br.com.aldetra.tv.repository.TechnicalSettings
import br.com.aldetra.tv.stubs.XtreamProviderStub
import br.com.aldetra.tv.sync.SyncCoordinator
import br.com.aldetra.tv.sync.XmlTvParser
import br.com.aldetra.tv.xtream.XtreamClient
import java.time.Duration
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

// A 1920 px screen, so the device allows FHD and the quality setting decides between HD and FHD.
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1920dp-h1080dp-mdpi")
class SmartPlayerControllerTest {
    private val app: Application = ApplicationProvider.getApplicationContext()
    private val stub = XtreamProviderStub()
    private lateinit var db: AppDatabase
    private lateinit var settings: SettingsRepository
    private lateinit var library: LibraryRepository
    private lateinit var controller: SmartPlayerController
    private lateinit var server: ServerProfileEntity
    /**
     * Logical channel id of the SporTV FHD variant, which the merge makes the channel holding both
     * SporTV variants.
     */
    private lateinit var sportv: String

    // Joins the classes as AppContainer does, then adds and syncs the stand-in's account.
    @Before
    fun open() = runBlocking {
        db = AppDatabase.create(app)
        val vault = CredentialVault(app)
        val xtream = XtreamClient()
        val normalizer = ChannelNameNormalizer()
        settings = SettingsRepository(app)
        val sync = SyncCoordinator(db, vault, xtream, normalizer, CanonicalCatalogRepository(app), RegionalAffiliateRepository(app, normalizer), XmlTvParser())
        library = LibraryRepository(db, xtream, vault, normalizer, sync, AdultContentPolicy(app, db))
        controller = SmartPlayerController(app, library, settings, db)
        library.ensureDefaultProfile()
        settings.update(TechnicalSettings())
        server = library.addServer("Teste", stub.baseUrl, "aldetra", "senha123")
        library.sync(server.id)
        // SporTV's channel is left with its two variants, through the merge screen and the variant editor.
        val variants = db.liveDao().variantsForServer(server.id)
        sportv = variants.single { it.sourceName == "SporTV FHD" }.logicalChannelId
        library.mergeChannels(sportv, variants.single { it.sourceName == "SporTV HD" }.logicalChannelId)
        // Every other variant is disabled, so failover has only the other SporTV variant to
        // choose.
        variants.filter { !it.sourceName.startsWith("SporTV") }.forEach { library.updateVariant(it.copy(isEnabled = false)) }
    }

    @After
    fun close() {
        controller.release()
        stub.close()
        db.close()
    }

    /**
     * Polls for up to 250 rounds of looper idle plus 20 ms of sleep, about 5 s of wall time, then
     * fails.
     */
    private fun waitUntil(check: () -> Boolean) {
        repeat(250) {
            shadowOf(Looper.getMainLooper()).idle()
            if (check()) return
            Thread.sleep(20)
        }
        fail("tempo esgotado")
    }

    /**
     * Null until the controller has handed a media item to the player.
     */
    private fun uri() = controller.player.currentMediaItem?.localConfiguration?.uri?.toString()

    @Test
    fun playLiveChoosesTheVariantTheSettingsPrefer() {
        runBlocking { settings.update(TechnicalSettings(quality = QualityPreference.HD, autoFailover = false)) }
        controller.playLive(sportv)
        waitUntil { uri() != null }
        assertEquals("SporTV HD", controller.state.value.currentVariant?.sourceName)
        // With HD preferred on a screen that allows FHD, the HD variant wins. Its stream id in the
        // stub data is 201, placed after the server's live path and credentials.
        assertTrue(uri()!!.startsWith("${server.baseUrl}/live/aldetra/senha123/201."))
    }

    @Test
    fun playbackErrorFailsOverAndStoresHealthEvent() {
        // Failover is off until the channel starts, so the stand-in's own answers switch nothing first.
        runBlocking { settings.update(TechnicalSettings(autoFailover = false)) }
        controller.playLive(sportv)
        waitUntil { uri() != null }
        val first = controller.state.value.currentVariant!!
        runBlocking { settings.update(TechnicalSettings()) }
        // A network failure is reported straight to the controller's listener method, as the
        // player would report it.
        controller.onPlayerError(PlaybackException("Falha", null, PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_FAILED))
        waitUntil { controller.state.value.currentVariant?.id != first.id }
        val other = controller.state.value.currentVariant!!
        assertEquals(setOf("SporTV FHD", "SporTV HD"), setOf(first.sourceName, other.sourceName))
        assertTrue(uri()!!.startsWith("${server.baseUrl}/live/aldetra/senha123/${other.streamId}."))
        val events = runBlocking { db.diagnosticsDao().healthEvents(first.id) }
        // The failure is stored as a health event on the variant that failed, not on the one that
        // replaced it.
        assertTrue(events.any { it.event.startsWith("FAIL:") })
        // The first variant's buffers don't count against the next one.
        repeat(2) { controller.onPlaybackStateChanged(Player.STATE_BUFFERING) }
        // About 1 s of looper work passes without the controller switching again or reporting
        // Failed.
        repeat(50) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(20) }
        assertEquals(other.id, controller.state.value.currentVariant?.id)
        assertFalse(controller.state.value.status is PlayerStatus.Failed)
    }

    @Test
    fun monitorFailsOverAProlongedBufferingAndRecordsTheNextStart() {
        runBlocking { settings.update(TechnicalSettings(autoFailover = false)) }
        controller.playLive(sportv)
        // A history row appears when the first variant has started, and its time marks that start.
        waitUntil { runBlocking { db.userDataDao().history("default").first() }.isNotEmpty() }
        val first = controller.state.value.currentVariant!!
        val started = runBlocking { db.userDataDao().history("default").first() }.single().lastWatchedAt
        runBlocking { settings.update(TechnicalSettings()) }
        // The stream stalls: the player stops, and the controller is told that it buffers.
        controller.player.stop()
        shadowOf(Looper.getMainLooper()).idle()
        controller.onPlaybackStateChanged(Player.STATE_BUFFERING)
        // The monitor ticks on the looper's clock and times the buffering by the wall clock (9 s).
        val deadline = System.currentTimeMillis() + 20_000
        // Each round advances the looper's clock by 2 s and sleeps 200 ms so the wall clock moves
        // too. The loop ends when the variant changes or after 20 s.
        while (controller.state.value.currentVariant?.id == first.id && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
            Thread.sleep(200)
        }
        // The failover's new start writes the same history row again with a later time.
        waitUntil { runBlocking { db.userDataDao().history("default").first() }.single().lastWatchedAt > started }
    }

    @Test
    fun vodResumesAtSavedPositionAndStopSavesProgress() {
        // VOD ids are the server id plus the stub's stream id 1001.
        val movieId = "${server.id}:1001"
        runBlocking { controller.playVod(movieId, resume = true) }
        // No progress has been saved yet, so playback starts at 0.
        assertEquals(0L, controller.player.currentPosition)
        waitUntil { controller.player.duration > 0 }
        controller.player.seekTo(7_000)
        // Stopping writes the current position, 7000 ms, as progress for the default profile.
        controller.stopPlayback()
        waitUntil { runBlocking { db.userDataDao().progress("default", "VOD", movieId) } != null }
        assertEquals(listOf(movieId), runBlocking { library.continueWatching("default").first() }.map { it.itemId })
        runBlocking { controller.playVod(movieId, resume = true) }
        assertEquals("${server.baseUrl}/movie/aldetra/senha123/1001.mp4", uri())
        // The second start reads that saved progress and seeks to 7000 ms.
        assertEquals(7_000L, controller.player.currentPosition)
    }

    @Test
    fun playEpisodePlaysTheEpisodeStream() {
        runBlocking {
            // Loads the episodes of series 2001 into the database first, so playEpisode can find
            // episode 5002 by id.
            library.refreshSeriesEpisodes("${server.id}:2001")
            controller.playEpisode("${server.id}:5002")
        }
        assertEquals("${server.baseUrl}/series/aldetra/senha123/5002.mp4", uri())
        // The title joins the series name with season and episode numbers, both zero-padded to two
        // digits.
        assertEquals("Vale Escondido - S01E02", controller.state.value.title)
    }

    @Test
    fun mobileBackgroundStopsAndResumesTheSameChannel() {
        controller.playLive(sportv)
        waitUntil { uri() != null }
        controller.stopForMobileBackground()
        // The stop drops the media item but keeps the channel in the controller's state.
        assertNull(controller.player.currentMediaItem)
        controller.resumeFromMobileBackground()
        waitUntil { uri() != null }
        assertEquals(sportv, controller.state.value.logicalChannelId)
    }
}

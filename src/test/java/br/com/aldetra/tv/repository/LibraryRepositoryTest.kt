/*
 * Runs LibraryRepository, wired as the app wires it, against XtreamProviderStub serving a per-test
 * copy of the stub data. Each test adds a server and syncs it, then checks what lands in the
 * database. Covers stored library contents, removal of a dropped stream on resync, error recording
 * for bad credentials, round-tripping customizations through export and import into a fresh
 * database, playback filtering of hidden channels and categories, and search. The database is
 * created as a file and closed after each test.
 */
package br.com.aldetra.tv.repository

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import br.com.aldetra.tv.core.CredentialVault
import br.com.aldetra.tv.core.FavoriteType
import br.com.aldetra.tv.database.AppDatabase
import br.com.aldetra.tv.database.CategoryCustomizationEntity
import br.com.aldetra.tv.database.ServerProfileEntity
import br.com.aldetra.tv.matcher.CanonicalCatalogRepository
import br.com.aldetra.tv.matcher.ChannelNameNormalizer
import br.com.aldetra.tv.matcher.RegionalAffiliateRepository
import br.com.aldetra.tv.stubs.XtreamProviderStub
import br.com.aldetra.tv.sync.SyncCoordinator
import br.com.aldetra.tv.sync.SyncStageException
import br.com.aldetra.tv.sync.XmlTvParser
import br.com.aldetra.tv.xtream.XtreamClient
import java.io.File
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LibraryRepositoryTest {
    @get:Rule val temp = TemporaryFolder()
    private val app: Application = ApplicationProvider.getApplicationContext()
    /**
     * Copies stubs/provider-data into a temporary folder so a test can rewrite live.json without
     * altering the shared files. It is lazy so the copy happens only after the rule has created
     * its root.
     */
    private val data by lazy { temp.newFolder("provider-data").also { File("stubs/provider-data").copyRecursively(it) } }
    private val stub by lazy { XtreamProviderStub(data) }
    private lateinit var db: AppDatabase
    private lateinit var vault: CredentialVault
    private lateinit var library: LibraryRepository

    // Joins the classes as AppContainer does.
    private fun open() {
        db = AppDatabase.create(app)
        vault = CredentialVault(app)
        val xtream = XtreamClient()
        val normalizer = ChannelNameNormalizer()
        val sync = SyncCoordinator(db, vault, xtream, normalizer, CanonicalCatalogRepository(app), RegionalAffiliateRepository(app, normalizer), XmlTvParser())
        library = LibraryRepository(db, xtream, vault, normalizer, sync, AdultContentPolicy(app, db))
        runBlocking { library.ensureDefaultProfile() }
    }

    private fun addAndSync(): ServerProfileEntity = runBlocking {
        open()
        library.addServer("Teste", stub.baseUrl, "aldetra", "senha123").also { library.sync(it.id) }
    }

    @After
    fun close() {
        stub.close()
        db.close()
    }

    @Test
    fun addServerThenSyncStoresTheLibrary() = runBlocking {
        val server = addAndSync()
        assertEquals(server.id, db.serverDao().active()?.id)
        assertEquals("senha123", vault.password(server.id))
        // The stub offers four live streams, and each becomes one raw row.
        assertEquals(4, db.liveDao().rawNow(server.id).size)
        // Every stream is a variant of a stored logical channel.
        val logicalIds = db.liveDao().logicalIds(server.id)
        val variants = db.liveDao().variantsForServer(server.id)
        assertEquals(listOf("Globo SP HD", "GloboNews HD", "SporTV FHD", "SporTV HD"), variants.map { it.sourceName }.sorted())
        assertTrue(variants.all { it.logicalChannelId in logicalIds })
        // Streams that no catalog rule matches stay apart, one logical channel each.
        assertEquals(variants.map { it.sourceName }.sorted(), db.liveDao().logicalNow(server.id).map { it.displayName }.sorted())
        assertEquals(3, db.vodDao().all(server.id).first().size)
        assertEquals(listOf("Vale Escondido"), db.seriesDao().all(server.id).first().map { it.name })
        assertEquals(3, db.epgDao().count(server.id))
        assertEquals("SUCCESS", db.diagnosticsDao().lastSync(server.id)?.status)
        // The default profile gets one My TV channel per recognized canonical key, in this order.
        assertEquals(listOf("globo", "sportv", "globonews"), db.liveDao().myTvChannelsNow("default", server.id).map { it.canonicalKey })
    }

    @Test
    fun secondSyncRemovesADroppedChannel() = runBlocking {
        val server = addAndSync()
        val live = File(data, "live.json")
        val json = Json.parseToJsonElement(live.readText()).jsonObject
        // Drops every stream whose JSON text mentions "GloboNews" from the stub's live.json. The
        // next sync then sees three streams instead of four.
        live.writeText(JsonObject(json + ("streams" to JsonArray(json.getValue("streams").jsonArray.filterNot { "GloboNews" in it.toString() }))).toString())
        library.sync(server.id)
        assertEquals(3, db.liveDao().rawNow(server.id).size)
        assertTrue(db.liveDao().variantsForServer(server.id).none { it.sourceName == "GloboNews HD" })
    }

    @Test
    fun syncWithWrongCredentialsEndsInAnError() = runBlocking {
        val server = addAndSync()
        // Only the stored password changes. The server row still points at the same stub.
        vault.save(server.id, "aldetra", "errada")
        assertThrows(SyncStageException::class.java) { runBlocking { library.sync(server.id) } }
        assertEquals("ERROR", db.diagnosticsDao().lastSync(server.id)?.status)
        // The sync event names the live-channels stage ("Canais") as the one that failed.
        assertTrue(db.diagnosticsDao().recent().any { it.category == "SYNC" && it.message.startsWith("Falha em Canais") })
    }

    @Test
    fun exportedCustomizationsComeBackInAFreshDatabase() = runBlocking {
        val server = addAndSync()
        // The first logical channel listed, whichever that is, used only as a target for a
        // customization and a favorite.
        val sportv = db.liveDao().logicalNow(server.id).first()
        library.customizeChannel("default", sportv.id) { it.copy(customName = "Meu SporTV") }
        library.toggleFavorite("default", FavoriteType.LIVE, sportv.id)
        library.createCustomCategory("default", "Esportes")
        val json = library.exportCustomizations("default")
        db.close()
        // Removes the file that AppDatabase.create opens, so open() at 666 starts from an empty
        // database and only the import can bring the data back.
        app.deleteDatabase("aldetra.db")
        open()
        library.importCustomizations("default", json)
        assertEquals("Meu SporTV", db.liveDao().customization("default", sportv.id)?.customName)
        assertEquals(listOf(sportv.id), db.userDataDao().favoritesNow("default").map { it.itemId })
        assertTrue(db.liveDao().customCategoriesNow("default").any { it.name == "Esportes" })
    }

    @Test
    fun playbackListsLeaveOutHiddenChannelsAndChannelsOfHiddenCategories() = runBlocking {
        val server = addAndSync()
        val myTv = library.myTvChannels("default", server.id)
        // The first emission's first My TV channel is hidden. By 633 that is "globo", which is why
        // the list at 679 starts with sportv.
        library.customizeChannel("default", myTv.first().first().id) { it.copy(hidden = true) }
        // Hides category "3" for this server. 681 shows GloboNews HD as the logical channel this
        // removes.
        library.setCategoryCustomization(CategoryCustomizationEntity(serverId = server.id, categoryId = "3", hidden = true))
        assertEquals(listOf("sportv", "globonews"), library.playbackFilteredLiveChannels("default", server.id, myTv).first().map { it.canonicalKey })
        val ids = library.playbackFilteredLiveChannelIds("default", server.id, library.myTvSourceLogicalIds("default", server.id)).first()
        // Hiding the My TV channel does not remove the logical Globo SP HD from this list. Only
        // the hidden category's channel drops out.
        assertEquals(listOf("Globo SP HD", "SporTV FHD", "SporTV HD"), db.liveDao().logicalNow(server.id).filter { it.id in ids }.map { it.displayName }.sorted())
    }

    @Test
    fun searchFindsAChannelAMovieAndASeriesByPartOfTheName() = runBlocking {
        val server = addAndSync()
        // "glob" is lower case and matches "Globo SP HD", so channel search matches part of a name
        // regardless of case.
        assertTrue(library.search(server.id, "glob").channels.any { it.displayName == "Globo SP HD" })
        assertEquals(listOf("Resgate no Mar"), library.search(server.id, "resgate").movies.map { it.name })
        assertEquals(listOf("Vale Escondido"), library.search(server.id, "escondido").series.map { it.name })
    }
}

/*
 * Exercises each DAO of AppDatabase against an in-memory Room instance, one test per DAO group.
 * Each test writes rows through the DAO's upserts and reads them back through its flows and
 * snapshot queries. The helpers build live-channel rows that share server "s1" and category "7",
 * so raw streams, variants and logical channels can point at each other by id. Ids follow the
 * "s1:key" form throughout, and prefix queries such as lastLiveHistory depend on it.
 */
package br.com.aldetra.tv.database

import androidx.room.Room
import androidx.room.withTransaction
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppDatabaseTest {
    // In memory, apart from the file that SmartIPTVApplication's start-up writes its default profile to.
    private val db = Room.inMemoryDatabaseBuilder(ApplicationProvider.getApplicationContext(), AppDatabase::class.java).build()

    @After
    fun close() = db.close()

    /**
     * stableIdentity is "id" plus the stream id, so raw(10, …) gets "id10", and tests can tell
     * rows apart after the database assigns their row ids.
     */
    private fun raw(streamId: Int, name: String) = RawLiveChannelEntity(
        serverId = "s1", streamId = streamId, name = name, streamIcon = null, epgChannelId = "globo.br",
        categoryId = "7", added = null, tvArchive = false, directSource = null, containerExtension = "ts",
        stableIdentity = "id$streamId",
    )

    /**
     * rawId doubles as the stream id via toInt(). The default id 0 lets the database assign one:
     * the two variants stored at 161 come back with distinct ids.
     */
    private fun variant(rawId: Long, logicalId: String, id: Long = 0) = ChannelVariantEntity(
        id, "s1", logicalId, rawId, rawId.toInt(), "Globo", null, "FHD", "AVC", null, false, containerExtension = "ts",
    )

    /**
     * The id is "s1:" plus the key and the display name is the key upper-cased, so
     * logical("globo", 0) yields id "s1:globo" and name "GLOBO".
     */
    private fun logical(key: String, sortOrder: Int) =
        CanonicalChannelEntity("s1:$key", "s1", key, key.uppercase(), null, "7", "CATALOG", 90, sortOrder, sortOrder + 1)

    @Test
    fun opensAndValidatesSchema() = runBlocking {
        // The first query opens the database, which runs createAllTables and onValidateSchema.
        assertEquals(0, db.liveDao().rawCount("s1"))
        assertTrue(db.openHelper.writableDatabase.isOpen)
    }

    @Test
    fun serversAreStoredAndOneIsActive() = runBlocking {
        val dao = db.serverDao()
        dao.upsert(ServerProfileEntity("a", "A", "http://a", createdAt = 1))
        dao.upsert(ServerProfileEntity("b", "B", "http://b", createdAt = 2))
        dao.activate("b")
        assertEquals("b", dao.active()?.id)
        assertEquals(listOf("a", "b"), dao.observeAll().first().map { it.id })
        dao.delete(dao.get("b")!!)
        assertNull(dao.observeActive().first())
    }

    @Test
    fun liveChannelsVariantsAndMyTv() = runBlocking {
        val live = db.liveDao()
        live.upsertCategories(listOf(RawLiveCategoryEntity("s1", "7", "Abertos")))
        live.upsertRaw(listOf(raw(10, "Globo HD"), raw(11, "Globo FHD")))
        val raws = live.rawNow("s1")
        assertEquals(listOf("id10", "id11"), raws.map { it.stableIdentity })
        assertEquals("Abertos", live.categoriesNow("s1").single().name)
        // Mappings, logical channels and variants are written in one transaction, so the variants'
        // logicalChannelId "s1:globo" is stored together with its logical row.
        db.withTransaction {
            live.upsertMappings(raws.map { ChannelMappingEntity(0, "s1", it.stableIdentity, "globo", "CATALOG", 95) })
            live.upsertLogical(listOf(logical("globo", 0), logical("sbt", 1)))
            live.upsertVariants(raws.map { variant(it.id, "s1:globo") })
        }
        // A variant upserted with its stored id is replaced, not duplicated.
        val stored = live.variantsForServer("s1")
        // The copy keeps stored[0].id, and variantsNow at 166 still returns exactly the two
        // original ids.
        live.upsertVariants(listOf(stored[0].copy(manualPriority = 10)))
        assertEquals(listOf(stored[0].id, stored[1].id), live.variantsNow("s1:globo").map { it.id })
        // Only the second raw stream's variant moves. After this, "s1:globo" has one variant and
        // "s1:sbt" has one.
        live.moveVariant(stored[1].id, "s1:sbt")
        assertEquals(listOf(raws[1].id), live.variants("s1:sbt").first().map { it.rawChannelId })
        // Every mapping here has source "CATALOG", so keeping only "MANUAL" removes all of them.
        live.deleteNonManualMappings("s1", "MANUAL")
        assertTrue(live.mappings("s1").isEmpty())
        // "GLO" matches the display name "GLOBO" built by logical(). "SBT" does not contain it.
        assertEquals(listOf("s1:globo"), live.searchLogical("s1", "GLO").map { it.id })
        live.deleteLogicalByIds("s1", listOf("s1:sbt"))
        assertEquals(listOf("s1:globo"), live.logicalIds("s1"))

        // My TV: a virtual channel reads the variants of its logical sources.
        live.upsertMyTvChannels(listOf(MyTvChannelEntity("v1", "p", "s1", 0, 5, "globo", "Globo", null, 0)))
        live.upsertMyTvSources(listOf(MyTvSourceEntity("v1", "s1:globo", 1)))
        // Two variants started on "s1:globo" and one moved to "s1:sbt", so the single source of
        // "v1" yields one variant.
        assertEquals(1, live.myTvVariantsNow("v1").size)
        assertEquals(listOf("s1:globo"), live.myTvSourceLogicalIdsFlow("p", "s1").first())
        live.clearMyTvSources("p", "s1")
        live.clearMyTvChannels("p", "s1")
        assertNull(live.myTvChannelById("v1"))
    }

    @Test
    fun customizationsCategoriesAndMemberships() = runBlocking {
        val live = db.liveDao()
        // The id passed in leaves the row's own key to the defaults, so the read at 189 fetches it
        // by profile and channel.
        live.upsertCustomization(ChannelCustomizationEntity(profileId = "p", logicalChannelId = "s1:globo", hidden = true))
        val saved = live.customization("p", "s1:globo")!!
        // Upserting the read-back row with a new name replaces it. 191 finds one customization,
        // not two.
        live.upsertCustomization(saved.copy(customName = "Globo SP"))
        assertEquals(listOf("Globo SP"), live.customizationsNow("p").map { it.customName })
        live.upsertCustomCategory(CustomCategoryEntity("c1", "p", "Esportes", 0))
        // "s1:b" is inserted first with order 1 and "s1:a" second with order 0. 195 gets a before
        // b, so the read follows the order column, not insertion order.
        live.upsertMembership(CategoryMembershipEntity("c1", "s1:b", 1))
        live.upsertMembership(CategoryMembershipEntity("c1", "s1:a", 0))
        assertEquals(listOf("s1:a", "s1:b"), live.membershipIds("c1"))
        // Clearing by profile "p" empties category "c1", which was created for profile "p".
        live.clearMemberships("p")
        assertTrue(live.membershipIdsFlow("c1").first().isEmpty())
        live.upsertCategoryCustomization(CategoryCustomizationEntity(serverId = "s1", categoryId = "7", hidden = true))
        assertTrue(live.categoryCustomizationsNow("s1").single().hidden)
    }

    @Test
    fun vodItemsAndCategories() = runBlocking {
        val vod = db.vodDao()
        vod.upsertCategories(listOf(VodCategoryEntity("s1", "1", "Ação")))
        // mapIndexed gives Matrix id "s1:0" and Alien id "s1:1". 209 lists Alien before Matrix, so
        // all() is ordered by name.
        vod.upsertItems(listOf("Matrix", "Alien").mapIndexed { i, name ->
            VodItemEntity("s1:$i", "s1", i, name, "1", null, "mp4", null, null, null, null, null, null, null, null)
        })
        assertEquals(listOf("Alien", "Matrix"), vod.all("s1").first().map { it.name })
        // "atr" is inside "Matrix" only, so the search returns id "s1:0".
        assertEquals("s1:0", vod.search("s1", "atr").single().id)
        assertEquals("Ação", vod.categoriesNow("s1").single().name)
    }

    @Test
    fun seriesAndEpisodes() = runBlocking {
        val series = db.seriesDao()
        series.upsertItems(listOf(SeriesItemEntity("s1:9", "s1", 9, "Dark", "3", "c.png", null, null, null, null, null)))
        series.upsertEpisodes(listOf(EpisodeEntity("s1:42", "s1", "s1:9", 42, 1, 1, "Piloto", "mkv", null, null, null)))
        assertEquals(9, series.get("s1:9")?.seriesId)
        assertEquals(42, series.episode("s1:42")?.episodeId)
        assertEquals(listOf("Piloto"), series.episodes("s1:9").first().map { it.title })
        // An empty query still returns the stored series.
        assertEquals(listOf("Dark"), series.search("s1", "").map { it.name })
    }

    @Test
    fun epgCurrentUpcomingAndCounts() = runBlocking {
        val epg = db.epgDao()
        // Jornal runs from 100 to 200 and Novela from 200 to 300.
        epg.insert(listOf(
            EpgProgramEntity("1", "s1", "globo.br", "Jornal", null, 100, 200),
            EpgProgramEntity("2", "s1", "globo.br", "Novela", "Capítulo", 200, 300),
        ))
        // At 150, Jornal is the program on air.
        assertEquals("Jornal", epg.current("s1", "globo.br", 150)?.title)
        // upcoming includes the program already running at 150, followed by the later one.
        assertEquals(listOf("Jornal", "Novela"), epg.upcoming("s1", "globo.br", 150).first().map { it.title })
        // Only Novela starts after 150, so the count is 1 even though Jornal has not ended.
        assertEquals(1, epg.futureCount("s1", 150))
        assertEquals(listOf("2"), epg.search("s1", "vel", 150).map { it.id })
        epg.clear("s1")
        assertEquals(0, epg.count("s1"))
    }

    @Test
    fun profilesAndBlocks() = runBlocking {
        val profiles = db.profileDao()
        profiles.upsert(UserProfileEntity("default", "Principal", true, createdAt = 1))
        profiles.upsert(UserProfileEntity("kids", "Crianças", false, true, createdAt = 2))
        // Activating "kids" moves the active flag away from "default", which was created with
        // true.
        profiles.activate("kids")
        assertEquals("kids", profiles.active()?.id)
        assertEquals(listOf("default", "kids"), profiles.profilesNow().map { it.id })
        profiles.block(ContentBlockEntity("kids", "LIVE", "s1:x"))
        assertTrue(profiles.isBlocked("kids", "LIVE", "s1:x"))
        assertEquals(listOf("s1:x"), profiles.blockedItemIds("kids", "LIVE").first())
    }

    @Test
    fun favoritesProgressAndHistory() = runBlocking {
        val user = db.userDataDao()
        user.favorite(FavoriteEntity("p", "LIVE", "s1:globo"))
        assertTrue(user.isFavorite("p", "LIVE", "s1:globo"))
        user.unfavorite("p", "LIVE", "s1:globo")
        assertTrue(user.favoritesNow("p").isEmpty())
        user.progress(PlaybackProgressEntity("p", "EPISODE", "s1:42", 5_000, 60_000))
        // This VOD progress row is left out of episodeProgress at 263, which lists only "EPISODE"
        // items.
        user.progress(PlaybackProgressEntity("p", "VOD", "s1:1", 1_000, 90_000))
        assertEquals(5_000L, user.progress("p", "EPISODE", "s1:42")?.positionMs)
        assertEquals(listOf("s1:42"), user.episodeProgress("p").first().map { it.itemId })
        // History ids join profile, type and item id, so each item keeps one row per profile.
        user.history(WatchHistoryEntity("p:LIVE:s1:globo", "p", "LIVE", "s1:globo", "Globo", null, 10))
        user.history(WatchHistoryEntity("p:LIVE:s2:sbt", "p", "LIVE", "s2:sbt", "SBT", null, 20))
        // The "s1:" prefix skips the newer SBT entry, whose item is "s2:sbt", and returns Globo
        // despite its older time of 10.
        assertEquals("s1:globo", user.lastLiveHistory("p", "s1:")?.itemId)
        // Newest first: SBT at 20, then Globo at 10.
        assertEquals(listOf("SBT", "Globo"), user.history("p").first().map { it.title })
    }

    @Test
    fun diagnosticsSyncHealthAndEvents() = runBlocking {
        val diag = db.diagnosticsDao()
        // sync returns the new row's id, and 274 reuses it so updateSync rewrites that row with
        // finish time 2 and status "OK".
        val id = diag.sync(SyncHistoryEntity(serverId = "s1", startedAt = 1, status = "RUNNING"))
        diag.updateSync(SyncHistoryEntity(id, "s1", 1, 2, "OK", liveCount = 250))
        assertEquals(250, diag.lastSync("s1")?.liveCount)
        diag.event(DiagnosticEventEntity(serverId = "s1", category = "EPG", message = "ok"))
        assertEquals("EPG", diag.recent().single().category)
        // A variant with rawId 1 is stored without a matching raw row, which gives the health
        // events a variant id to attach to.
        db.liveDao().upsertVariants(listOf(variant(1, "s1:globo")))
        val variantId = db.liveDao().variantsForServer("s1").single().id
        diag.health(StreamHealthHistoryEntity(variantId = variantId, event = "FAIL"))
        assertEquals(1, diag.healthEvents(variantId).size)
        // The events are found through the variant's server "s1", so deleting by server removes
        // them.
        diag.deleteHealthForServer("s1")
        assertFalse(diag.healthEvents(variantId).isNotEmpty())
    }
}

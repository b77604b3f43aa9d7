/*
 * Runs XtreamClient against an XtreamProviderStub on loopback under Robolectric, so every request
 * goes through the stub's JSON answers and its 401s. JUnit builds a new instance for each test, so
 * each test gets its own stub, client and base URL, and the @After method shuts that stub's server
 * down. The expected names, ids and channels are whatever the stub serves from its provider-data
 * files.
 */
package br.com.aldetra.tv.xtream

import br.com.aldetra.tv.core.AppErrorCategory
import br.com.aldetra.tv.stubs.XtreamProviderStub
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class XtreamClientTest {
    private val stub = XtreamProviderStub()
    private val client = XtreamClient()
    /**
     * Normalized once through the client, so the URLs the client builds, such as the vodUrl
     * checked below, start with exactly this string.
     */
    private val url = client.normalizeBaseUrl(stub.baseUrl)

    @After
    fun stop() = stub.close()

    @Test
    fun login() = runBlocking {
        val account = client.authenticate(url, "aldetra", "senha123")
        assertEquals("Active", account.status)
        assertEquals(2, account.maxConnections)
        assertEquals(listOf("m3u8", "ts"), account.allowedOutputFormats)
        assertEquals("America/Sao_Paulo", account.serverTimeZone)
        // The stub sets exp_date to the current epoch second plus valid_days times 86,400, so any
        // positive validity passes this check.
        assertTrue(account.expDate!! > System.currentTimeMillis() / 1000)
    }

    @Test
    fun wrongCredentialsAreRefused() {
        // A bad password gets a login reply with auth 0, not an HTTP error.
        val login = assertThrows(XtreamException::class.java) { runBlocking { client.authenticate(url, "aldetra", "errada") } }
        assertEquals(AppErrorCategory.Authentication, login.appError.category)
        // An action with an unknown user gets a plain 401 from the stub instead, and the client
        // must map that to the same category.
        val list = assertThrows(XtreamException::class.java) { runBlocking { client.liveStreams(url, "outro", "senha123") } }
        assertEquals(AppErrorCategory.Authentication, list.appError.category)
    }

    @Test
    fun catalogueListsWithCategories() = runBlocking {
        assertEquals(listOf("CANAIS | ABERTOS", "CANAIS | ESPORTES", "CANAIS | NOTÍCIAS"), client.liveCategories(url, "aldetra", "senha123").map { it.name })
        val live = client.liveStreams(url, "aldetra", "senha123")
        assertEquals(listOf(201, 202), live.filter { it.categoryId == "2" }.map { it.streamId })
        assertEquals(setOf("sportv.br"), live.filter { it.categoryId == "2" }.map { it.epgChannelId }.toSet())
        assertEquals(listOf("10", "11"), client.vodCategories(url, "aldetra", "senha123").map { it.id })
        val movies = client.vodStreams(url, "aldetra", "senha123")
        assertEquals(listOf("Operação Fronteira", "Resgate no Mar"), movies.filter { it.categoryId == "10" }.map { it.name })
        // The stub finds the movie by its stream_id and returns the whole stream entry as "info",
        // so the director comes from that entry.
        assertEquals("Ana Lima", client.vodInfo(url, "aldetra", "senha123", 1001)?.director)
        assertEquals("Séries | Drama", client.seriesCategories(url, "aldetra", "senha123").single().name)
        assertEquals("20", client.series(url, "aldetra", "senha123").single().categoryId)
        assertEquals("$url/movie/aldetra/senha123/1002.mkv", client.vodUrl(url, "aldetra", "senha123", 1002, "mkv"))
    }

    @Test
    fun seriesInfoHasTwoSeasons() = runBlocking {
        val episodes = client.seriesEpisodes(url, "aldetra", "senha123", 2001)
        // The stub groups episodes under season keys, and the client must flatten them in season
        // then episode order.
        assertEquals(listOf(Triple(5001, 1, 1), Triple(5002, 1, 2), Triple(5003, 2, 1)), episodes.map { Triple(it.id, it.season, it.episodeNum) })
        assertEquals("O poço.", episodes[1].plot)
        // An unknown series id gets an empty info and an empty episodes object, which must give an
        // empty list rather than an error.
        assertEquals(emptyList<XtreamEpisode>(), client.seriesEpisodes(url, "aldetra", "senha123", 9999))
    }

    @Test
    fun shortEpg() = runBlocking {
        val events = client.shortEpg(url, "aldetra", "senha123", 202)
        // The stub sends titles and descriptions in Base64, so these checks also cover the
        // client's decoding.
        assertEquals(listOf("Futebol Ao Vivo", "Troca de Passes"), events.map { it.title })
        assertEquals("Rodada do campeonato.", events.first().description)
        // The stub lists only programmes not yet over, with times counted from the start of the
        // current hour, so the first one is the one airing now.
        assertTrue(events.first().startEpochSeconds < System.currentTimeMillis() / 1000)
        assertEquals(setOf("sportv.br", "globonews.br"), client.allEpg(url, "aldetra", "senha123").map { it.epgChannelId }.toSet())
    }
}

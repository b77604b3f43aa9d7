/*
 * Robolectric UI tests for the movie and series screens, hosted in a NavHost that copies the app's
 * six catalog routes and backed by LibraryScreenFixture's container and view model over a synced
 * library. The RuleChain sets the order: the temporary folder is created first, then the fixture
 * copies the provider data into it and syncs, then the compose rule starts its activity, and
 * teardown runs in reverse. Tests click through the compose rule and check the results on screen,
 * in the Room DAOs read with runBlocking, or in the player controller's state. Most waits idle the
 * main looper, because view model and player coroutines resume there and Robolectric runs them
 * only when it is idled.
 */
package br.com.aldetra.tv.ui.screens

import android.os.Looper
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.input.InputMode
import androidx.compose.ui.platform.LocalInputModeManager
import androidx.compose.ui.test.assertIsFocused
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextClearance
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import androidx.test.espresso.Espresso.pressBack
import br.com.aldetra.tv.core.PlaybackType
import br.com.aldetra.tv.repository.TechnicalSettings
import java.io.File
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h800dp")
class CatalogScreensTest {
    /**
     * Not annotated as a rule itself. It only runs through chain, which guarantees the folder
     * exists before the fixture's before() calls newFolder.
     */
    private val temp = TemporaryFolder()
    // The real container and view model, with a library synced from the provider stand-in.
    private val f = LibraryScreenFixture(temp)
    private val container get() = f.container
    private val vm get() = f.vm
    private val serverId get() = f.serverId
    /**
     * Registered only through chain, as its innermost rule. The activity therefore starts after
     * the fixture has registered ComponentActivity and synced the library.
     */
    private val rule = createComposeRule()

    @get:Rule
    val chain: RuleChain = RuleChain.outerRule(temp).around(f).around(rule)

    // The six catalog routes as SmartIPTVApp declares them.
    @Composable
    private fun Routes(start: String) {
        val nav = rememberNavController()
        NavHost(nav, startDestination = start) {
            composable("movies") { MoviesScreen(vm, nav) }
            composable("movie/{itemId}") { entry -> MovieDetailScreen(vm, nav, entry.arguments?.getString("itemId").orEmpty()) }
            composable("vod-player/{itemId}?restart={restart}") { entry ->
                VodPlayerScreen(vm, nav, entry.arguments?.getString("itemId").orEmpty(), entry.arguments?.getString("restart")?.toBoolean() ?: false)
            }
            composable("series") { SeriesScreen(vm, nav) }
            composable("series-detail/{itemId}") { entry -> SeriesDetailScreen(vm, nav, entry.arguments?.getString("itemId").orEmpty()) }
            composable("episode-player/{itemId}") { entry -> EpisodePlayerScreen(vm, nav, entry.arguments?.getString("itemId").orEmpty()) }
        }
    }

    /**
     * Idles the main looper on each poll, so coroutine work that updates the screen can finish.
     * Fails after 10 seconds if no node has exactly this text.
     */
    private fun waitFor(text: String) = rule.waitUntil(10_000) { shadowOf(Looper.getMainLooper()).idle(); rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    /**
     * Takes the first emission of the server's VOD flow. first { } throws NoSuchElementException
     * when no movie has that name, which fails the test at setup.
     */
    private fun movieId(name: String) = runBlocking { container.database.vodDao().all(serverId).first() }.first { it.name == name }.id

    @Test
    fun moviesListFiltersByCategoryAndOpensTheDetailAndThePlayer() {
        // vodInfo answers from the data files, so a new synopsis shows that the detail was refreshed.
        val vod = File(f.data, "vod.json")
        // Edits the fixture's copy in the temporary folder, not the checked-in data. The new
        // synopsis can only appear if the detail screen fetches the movie again from the provider
        // instead of showing the synced row.
        vod.writeText(vod.readText().replace("Duas famílias preparam uma festa caótica.", "Sinopse vinda do vodInfo."))
        rule.setContent { Routes("movies") }
        waitFor("Resgate no Mar")
        rule.onNodeWithText("Operação Fronteira").assertExists()
        rule.onNodeWithText("Casamento de Primavera").assertExists()

        // More than one node can show "Categorias", so the first is taken.
        rule.onAllNodesWithText("Categorias")[0].performClick()
        waitFor("Filmes | Comédia")
        rule.onNodeWithText("Filmes | Comédia").performClick()
        // The filter has taken effect once the movie outside the comedy category is no longer
        // composed.
        rule.waitUntil(10_000) { rule.onAllNodesWithText("Operação Fronteira").fetchSemanticsNodes().isEmpty() }
        rule.onNodeWithText("Casamento de Primavera").assertExists()

        rule.onNodeWithText("Casamento de Primavera").performClick()
        waitFor("Sinopse vinda do vodInfo.")
        // The listener is attached before the click, so the READY transition of the new media item
        // cannot be missed.
        val ready = container.player.readyUrls()
        rule.onNodeWithText("Assistir").performClick()
        val id = movieId("Casamento de Primavera")
        // Waits for the controller to report the clicked movie, found by name in the database, as
        // its current item.
        rule.waitUntil(10_000) { container.player.state.value.itemId == id }
        assertEquals(PlaybackType.VOD, container.player.state.value.playbackType)
        // endsWith checks the stream path and file name without depending on the host and port of
        // the provider's base URL.
        assertTrue(container.player.player.currentMediaItem?.localConfiguration?.uri.toString().endsWith("/movie/aldetra/senha123/1101.mp4"))

        // Leaving the player saves the position, and the detail then offers to continue from it.
        rule.waitUntil(10_000) { shadowOf(Looper.getMainLooper()).idle(); ready.any { it.endsWith("/movie/aldetra/senha123/1101.mp4") } }
        // Paused, or the stream would play on to its end at once (see readyUrls).
        container.player.player.pause()
        // 7000 ms is the position the detail then shows as "00:07" in its continue button.
        container.player.player.seekTo(7_000)
        // Leaves the player route, so the detail screen below it on the back stack is composed
        // again.
        pressBack()
        waitFor("Continuar de 00:07")
        rule.onNodeWithText("Recomeçar").assertExists()
    }

    @Test
    fun theLettersPanelJumpsToTheFirstMovieOfALetter() {
        rule.setContent {
            // A TV is driven by the D-pad: in keyboard mode the list's buttons take focus.
            val inputMode = LocalInputModeManager.current
            // The input mode manager is only available inside composition, so the switch is
            // requested from a LaunchedEffect before the routes react to it.
            LaunchedEffect(Unit) { inputMode.requestInputMode(InputMode.Keyboard) }
            Routes("movies")
        }
        waitFor("Resgate no Mar")
        rule.onNodeWithText("A-Z").performClick()
        // Waits until the letters panel shows the letter as a node of its own.
        waitFor("R")
        rule.onNodeWithText("R").performClick()
        // onAllNodesWithText matches exact text by default, so the movie title starting with that
        // letter does not count. The panel is closed once no node reads just "R", and only then is
        // focus checked.
        rule.waitUntil(10_000) { shadowOf(Looper.getMainLooper()).idle(); rule.onAllNodesWithText("R").fetchSemanticsNodes().isEmpty() }
        rule.onNodeWithText("Resgate no Mar").assertIsFocused()
    }

    @Test
    fun aBlockedCategoryAsksForThePinAndOnlyTheRightOneOpensIt() {
        runBlocking {
            // The PIN is set and the category blocked before anything is composed, so the detail
            // opens already locked. The blocked key is the server id joined to a category id by a
            // colon.
            container.pinManager.setPin("1234")
            container.library.toggleBlocked(container.library.activeProfileId(), "VOD_CATEGORY", "$serverId:10")
        }
        // Starts directly on the detail route, so the PIN prompt has to come from the detail
        // screen itself.
        rule.setContent { Routes("movie/" + movieId("Operação Fronteira")) }
        waitFor("Categoria protegida")
        // The prompt's only text field is found by its set-text action rather than by a label.
        rule.onNode(hasSetTextAction()).performTextInput("0000")
        rule.onNodeWithText("Confirmar").performClick()
        waitFor("PIN incorreto")
        // After a wrong PIN, the detail content must still be missing, not just hidden behind an
        // error.
        rule.onNodeWithText("Direção: Ana Lima").assertDoesNotExist()

        // performTextInput appends to the existing text, so the wrong PIN is cleared first.
        rule.onNode(hasSetTextAction()).performTextClearance()
        rule.onNode(hasSetTextAction()).performTextInput("1234")
        rule.onNodeWithText("Confirmar").performClick()
        waitFor("Direção: Ana Lima")
    }

    @Test
    fun seriesDetailListsSeasonsAndAnEpisodeOpensThePlayer() {
        rule.setContent { Routes("series") }
        waitFor("Vale Escondido")
        rule.onNodeWithText("Vale Escondido").performClick()
        waitFor("Temporada 2")
        rule.onNodeWithText("E2").assertExists()
        rule.onNodeWithText("Temporada 2").performClick()
        // Season 2 is showing once E2 disappears. The single { } call below also requires season 2
        // to hold exactly one episode, which makes the E1 clicked next that episode.
        rule.waitUntil(10_000) { rule.onAllNodesWithText("E2").fetchSemanticsNodes().isEmpty() }
        val ready = container.player.readyUrls()
        rule.onNodeWithText("E1").performClick()
        // single() also asserts that the synced library holds exactly one series.
        val series = runBlocking { container.database.seriesDao().all(serverId).first() }.single()
        val episode = runBlocking { container.library.episodes(series.id).first() }.single { it.seasonNumber == 2 }
        rule.waitUntil(10_000) { container.player.state.value.itemId == episode.id }
        assertEquals(PlaybackType.EPISODE, container.player.state.value.playbackType)
        // The trailing dot after the episode id matches the stream path whatever the file
        // extension is.
        rule.waitUntil(10_000) { shadowOf(Looper.getMainLooper()).idle(); ready.any { it.contains("/series/aldetra/senha123/${episode.episodeId}.") } }
    }

    @Test
    fun watchNextInTheEpisodePlayerMovesToTheNextEpisode() {
        // Autoplay is off, so only the button moves on.
        runBlocking { container.settings.update(TechnicalSettings(autoplayNextEpisode = false)) }
        val series = runBlocking { container.database.seriesDao().all(serverId).first() }.single()
        // The test opens the player route directly without passing through the detail screen, so
        // the episodes are fetched explicitly. episodes[0] and episodes[1] are assumed to follow
        // in play order.
        val episodes = runBlocking { container.library.refreshSeriesEpisodes(series.id); container.library.episodes(series.id).first() }
        rule.setContent { Routes("episode-player/" + episodes[0].id) }
        waitFor("Assistir próximo")
        rule.onNodeWithText("Assistir próximo").performClick()
        // Idles the looper while polling, because moving to the next item resumes on the main
        // thread.
        rule.waitUntil(10_000) { shadowOf(Looper.getMainLooper()).idle(); container.player.state.value.itemId == episodes[1].id }
        // The title is built from the series name, a dash, and the season and episode numbers
        // padded to two digits.
        assertEquals("Vale Escondido - S01E02", container.player.state.value.title)
    }

    @Test
    fun favouritingASeriesAddsItToTheFavorites() {
        val series = runBlocking { container.database.seriesDao().all(serverId).first() }.single()
        rule.setContent { Routes("series-detail/" + series.id) }
        waitFor("Favoritar")
        rule.onNodeWithText("Favoritar").performClick()
        waitFor("Favoritado")
        // Favorites are stored per profile, so the active profile's list is read.
        val favorites = runBlocking { container.library.favorites(container.library.activeProfileId()).first() }
        // Comparing the whole list also checks that nothing else was favorited.
        assertEquals(listOf("SERIES" to series.id), favorites.map { it.type to it.itemId })
    }
}

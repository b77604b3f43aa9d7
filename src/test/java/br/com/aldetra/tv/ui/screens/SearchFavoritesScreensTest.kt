/*
 * Checks the search and favourites routes against the library synced by LibraryScreenFixture. The
 * rule chain has the same order as the other screen tests: temporary folder, fixture, then compose
 * rule. search() empties the single editable field before typing, so each query replaces the last
 * one instead of being appended to it. Results arrive asynchronously, so each check polls for up
 * to 10 s.
 */
package br.com.aldetra.tv.ui.screens

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import br.com.aldetra.tv.core.FavoriteType
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h800dp")
class SearchFavoritesScreensTest {
    private val temp = TemporaryFolder()
    private val f = LibraryScreenFixture(temp)
    private val rule = createComposeRule()

    @get:Rule
    val chain: RuleChain = RuleChain.outerRule(temp).around(f).around(rule)

    private fun search(text: String) {
        // performTextInput appends to existing text, so the field is cleared first.
        rule.onNode(hasSetTextAction()).performTextClearance()
        rule.onNode(hasSetTextAction()).performTextInput(text)
    }

    @Test
    fun searchFindsByPartOfANameAndAnEmptyQueryShowsNothing() {
        rule.setContent { f.Routes("search") }
        // The query is lowercase and only part of the name, yet it must match "SporTV HD".
        search("sport")
        // fetchSemanticsNodes returns an empty list while results are loading, so the poll waits
        // for at least one match.
        rule.waitUntil(10_000) { rule.onAllNodesWithText("SporTV HD").fetchSemanticsNodes().size > 0 }
        search("fronteira")
        rule.waitUntil(10_000) { rule.onAllNodesWithText("Operação Fronteira").fetchSemanticsNodes().size > 0 }
        search("escondido")
        rule.waitUntil(10_000) { rule.onAllNodesWithText("Vale Escondido").fetchSemanticsNodes().size > 0 }

        // Clearing the query must drop every result, including the section header "Séries".
        rule.onNode(hasSetTextAction()).performTextClearance()
        rule.onNodeWithText("Vale Escondido").assertDoesNotExist()
        rule.onNodeWithText("Séries").assertDoesNotExist()
    }

    @Test
    fun favoritesListsWhatWasFavouritedAndOpensIt() {
        // all() returns a flow; first() takes the current list, and the second first picks the
        // movie by name.
        val movie = runBlocking { f.container.database.vodDao().all(f.serverId).first() }.first { it.name == "Operação Fronteira" }
        // Favourites one live channel and one movie for the active profile before the screen is
        // composed.
        runBlocking {
            val profile = f.container.library.activeProfileId()
            f.container.library.toggleFavorite(profile, FavoriteType.LIVE, f.channelId("SporTV HD"))
            f.container.library.toggleFavorite(profile, FavoriteType.VOD, movie.id)
        }
        rule.setContent { f.Routes("favorites") }
        // Waits for the movie; the live favourite is then checked directly.
        rule.waitUntil(10_000) { rule.onAllNodesWithText("Operação Fronteira").fetchSemanticsNodes().size > 0 }
        rule.onNodeWithText("SporTV HD").assertExists()

        rule.onNodeWithText("Operação Fronteira").performClick()
        // After the click the test expects the text movie/<id>, the movie route carrying this
        // movie's id.
        rule.onNodeWithText("movie/${movie.id}").assertExists()
    }
}

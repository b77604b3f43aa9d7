/*
 * Drives the live list, the player, the variant menu, the PIN gate and the guide through
 * LibraryScreenFixture. The fixture supplies a container with a synced library, the server id,
 * channel lookups and a Routes composable. The rule chain opens the temporary folder first, then
 * the fixture, then the compose rule, so the fixture is set up before any content is composed.
 * Tests read channel data with runBlocking DAO calls before composing, then act through key
 * presses and clicks. They confirm the outcome in player.state, polling while the main looper is
 * advanced.
 */
package br.com.aldetra.tv.ui.screens

import android.os.Looper
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.isFocused
import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performKeyInput
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.pressKey
import androidx.compose.ui.test.hasSetTextAction
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.time.Duration

@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h800dp")
class LiveScreensTest {
    /**
     * These three are not rules on their own; only the chain below registers them, which fixes
     * their nesting order.
     */
    private val temp = TemporaryFolder()
    private val f = LibraryScreenFixture(temp)
    private val rule = createComposeRule()

    @get:Rule
    val chain: RuleChain = RuleChain.outerRule(temp).around(f).around(rule)

    /**
     * A getter, so each read goes through the fixture's current container.
     */
    private val player get() = f.container.player

    // The player waits 180 ms on the main looper before a single-connection server's stream starts.
    private fun waitForChannel(id: String) = rule.waitUntil(10_000) {
        // Advancing 200 ms per poll passes the player's 180 ms delay, so each iteration can let a
        // queued stream start run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
        // Both conditions are needed: the channel id switches before a variant is chosen, and the
        // tests go on to inspect the variant.
        player.state.value.logicalChannelId == id && player.state.value.currentVariant != null
    }

    // Both SporTV streams carry the same EPG id, so their programmes show twice.
    private fun shows(text: String) = rule.waitUntil(10_000) { rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

    @Test
    fun liveListFiltersByCategoryAndOpensThePreferredVariant() {
        // Lists the logical channels stored for the fixture's server, read once before composing.
        val live = runBlocking { f.container.database.liveDao().logicalNow(f.serverId) }
        val sportv = live.first { it.displayName == "SporTV HD" }
        // Takes the first channel whose provider category id is "3"; the ESPORTES filter is
        // expected to hide it.
        val globoNews = live.first { it.originalCategoryId == "3" }
        // One logical channel per provider stream: its one variant is the preferred one.
        val hd = runBlocking { f.container.library.variantsNow(sportv.id) }.single()
        // Taken before composing; the same object is polled at the end for the URL the player
        // prepared.
        val ready = player.readyUrls()
        rule.setContent { f.Routes("live") }
        // Waits until every channel name is on screen, so the filter below acts on a fully loaded
        // list.
        live.forEach { shows(it.displayName) }

        // Choosing the category filters the list; the channel from category 3 must then be absent.
        rule.onNodeWithText("CANAIS | ESPORTES").performClick()
        rule.onNodeWithText(globoNews.displayName).assertDoesNotExist()
        rule.onNodeWithText(sportv.displayName).performClick()

        waitForChannel(sportv.id)
        assertEquals(hd.id, player.state.value.currentVariant?.id)
        // The provider's live streams have no container_extension: the URL ends in a bare dot.
        assertEquals(null, hd.containerExtension)
        // With a null extension, the URL ends in the stream id followed by a lone dot; idle() runs
        // pending main-looper work on each poll.
        rule.waitUntil(10_000) { shadowOf(Looper.getMainLooper()).idle(); ready.any { it.endsWith("/live/aldetra/senha123/${hd.streamId}.") } }
    }

    @Test
    fun playerZapsAndShowsTheMiniGuide() {
        val live = runBlocking { f.container.database.liveDao().logicalNow(f.serverId) }
        // An index, not the channel itself, so the next channel can be found by position.
        val sportv = live.indexOfFirst { it.displayName == "SporTV HD" }
        rule.setContent { f.Routes("player/${live[sportv].id}") }
        waitForChannel(live[sportv].id)

        // Up zaps to the next index and wraps at the end. For example, with 4 channels and SporTV
        // at index 3, (3 + 1) % 4 gives 0.
        rule.onNode(isFocused()).performKeyInput { pressKey(Key.DirectionUp) }
        waitForChannel(live[(sportv + 1) % live.size].id)
        // Down goes back to the previous channel, which is SporTV again.
        rule.onNode(isFocused()).performKeyInput { pressKey(Key.DirectionDown) }
        waitForChannel(live[sportv].id)

        // Left opens the mini guide, whose now and next lines come as one text joined by a
        // newline.
        rule.onNode(isFocused()).performKeyInput { pressKey(Key.DirectionLeft) }
        shows("Agora: Futebol Ao Vivo\nDepois: Troca de Passes")
    }

    @Test
    fun variantMenuSwitchesToTheOtherQuality() {
        // The "Minha TV" lineup joins the SporTV HD and FHD streams into one channel with two variants.
        val sportv = runBlocking { f.container.database.liveDao().myTvChannelsNow("default", f.serverId) }.first { it.canonicalKey == "sportv" }
        rule.setContent { f.Routes("player/${sportv.id}") }
        waitForChannel(sportv.id)
        // single() picks the one variant that is not playing; it fails unless exactly one other
        // exists.
        val other = runBlocking { f.container.library.variantsNow(sportv.id) }.single { it.id != player.state.value.currentVariant?.id }

        // Opens the source menu, then picks the other variant by its source name.
        rule.onNodeWithText("Fontes").performClick()
        rule.onNodeWithText(other.sourceName).performClick()
        rule.waitUntil(10_000) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
            player.state.value.currentVariant?.id == other.id
        }
    }

    @Test
    fun blockedChannelAsksForThePin() {
        val id = f.channelId("GloboNews HD")
        // A PIN must exist before blocking, since unlocking below checks against it.
        f.container.pinManager.setPin("1234")
        // Blocks this channel for the active profile under the "LIVE" type, so opening it shows
        // the gate instead of playing.
        runBlocking { f.container.library.toggleBlocked(f.container.library.activeProfileId(), "LIVE", id) }
        rule.setContent { f.Routes("player/$id") }

        shows("Conteúdo bloqueado")
        // onNode needs exactly one match, so the PIN field must be the only editable field on the
        // gate.
        rule.onNode(hasSetTextAction()).performTextInput("1234")
        rule.onNodeWithText("Confirmar").performClick()
        // Playback of the channel only starts after the right PIN is confirmed.
        waitForChannel(id)
    }

    @Test
    fun guideListsTheChannelsWithTheirProgrammes() {
        // Both programme titles must show; each one comes from a different channel's guide data.
        rule.setContent { f.Routes("guide") }
        shows("Futebol Ao Vivo")
        shows("Jornal das Dez")
    }
}

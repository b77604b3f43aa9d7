package br.com.aldetra.tv.ui.screens

import androidx.compose.ui.input.key.Key
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.isFocused
import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performKeyInput
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.pressKey
import androidx.compose.ui.test.hasSetTextAction
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h800dp")
class LiveScreensTest {
    private val temp = TemporaryFolder()
    private val f = LibraryScreenFixture(temp)
    private val rule = createComposeRule()

    @get:Rule
    val chain: RuleChain = RuleChain.outerRule(temp).around(f).around(rule)

    private val player get() = f.container.player

    private fun waitForChannel(id: String) = rule.waitUntil(10_000) { player.state.value.logicalChannelId == id && player.state.value.currentVariant != null }

    @Test
    fun liveListFiltersByCategoryAndOpensThePreferredVariant() {
        val live = runBlocking { f.container.database.liveDao().logicalNow(f.serverId) }
        val sportv = live.first { it.canonicalKey == "sportv" }
        val globoNews = live.first { it.originalCategoryId == "3" }
        val hd = runBlocking { f.container.library.variantsNow(sportv.id) }.first { it.sourceName == "SporTV HD" }
        runBlocking {
            f.container.library.customizeChannel(f.container.library.activeProfileId(), sportv.id) { it.copy(preferredVariantId = hd.id) }
        }
        rule.setContent { f.Routes("live") }
        live.forEach { rule.onNodeWithText(it.displayName).assertExists() }

        rule.onNodeWithText("CANAIS | ESPORTES").performClick()
        rule.onNodeWithText(globoNews.displayName).assertDoesNotExist()
        rule.onNodeWithText(sportv.displayName).performClick()

        waitForChannel(sportv.id)
        assertEquals(hd.id, player.state.value.currentVariant?.id)
    }

    @Test
    fun playerZapsSwitchesVariantAndShowsTheMiniGuide() {
        val live = runBlocking { f.container.database.liveDao().logicalNow(f.serverId) }
        val sportv = live.indexOfFirst { it.canonicalKey == "sportv" }
        rule.setContent { f.Routes("player/${live[sportv].id}") }
        waitForChannel(live[sportv].id)

        rule.onNode(isFocused()).performKeyInput { pressKey(Key.DirectionUp) }
        waitForChannel(live[(sportv + 1) % live.size].id)
        rule.onNode(isFocused()).performKeyInput { pressKey(Key.DirectionDown) }
        waitForChannel(live[sportv].id)

        val before = player.state.value.currentVariant!!
        rule.onNode(isFocused()).performKeyInput { pressKey(Key.Info) }
        rule.onNodeWithText(if (before.sourceName == "SporTV HD") "SporTV FHD" else "SporTV HD").performClick()
        rule.waitUntil(10_000) { player.state.value.currentVariant?.id != before.id }
        assertNotEquals(before.resolutionClass, player.state.value.currentVariant?.resolutionClass)

        rule.onNode(isFocused()).performKeyInput { pressKey(Key.DirectionLeft) }
        rule.onNodeWithText("Agora: Futebol Ao Vivo\nDepois: Troca de Passes").assertExists()
    }

    @Test
    fun blockedChannelAsksForThePin() {
        val id = f.channelId("GloboNews")
        f.container.pinManager.setPin("1234")
        runBlocking { f.container.library.toggleBlocked(f.container.library.activeProfileId(), "LIVE", id) }
        rule.setContent { f.Routes("player/$id") }

        rule.onNodeWithText("Conteúdo bloqueado").assertExists()
        rule.onNode(hasSetTextAction()).performTextInput("1234")
        rule.onNodeWithText("Confirmar").performClick()
        waitForChannel(id)
    }

    @Test
    fun guideListsTheChannelsWithTheirProgrammes() {
        rule.setContent { f.Routes("guide") }
        rule.onNodeWithText("Futebol Ao Vivo", substring = true).assertExists()
        rule.onNodeWithText("Jornal das Dez", substring = true).assertExists()
    }
}

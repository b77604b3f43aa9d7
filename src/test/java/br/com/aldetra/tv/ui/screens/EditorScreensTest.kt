/*
 * Robolectric UI tests for the channel editor, merge, variant-test and variant-move screens.
 * @Before copies the provider data into a temporary folder, starts an XtreamProviderStub on it,
 * builds an AppContainer, ensures the default profile and adds and syncs a server. @After releases
 * the player if the container reports one, then closes the stub and the database. show() hosts the
 * editor routes behind an empty "start" route and navigates to the target from a LaunchedEffect,
 * so the target sits above "start" and leaving it returns there. Results are read through LiveDao
 * and the player controller, and waitFor idles the main looper on every poll.
 */
package br.com.aldetra.tv.ui.screens

import android.app.Application
import android.content.ComponentName
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import androidx.test.core.app.ApplicationProvider
import br.com.aldetra.tv.AppContainer
import br.com.aldetra.tv.core.FavoriteType
import br.com.aldetra.tv.database.ChannelVariantEntity
import br.com.aldetra.tv.database.ServerProfileEntity
import br.com.aldetra.tv.repository.TechnicalSettings
import br.com.aldetra.tv.stubs.XtreamProviderStub
import br.com.aldetra.tv.ui.AppViewModel
import br.com.aldetra.tv.ui.Routes
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

// A tablet-sized screen, so the lazy lists compose every row of the small library.
@Config(qualifiers = "w1280dp-h2400dp")
@RunWith(RobolectricTestRunner::class)
class EditorScreensTest {
    /** createComposeRule starts a ComponentActivity, which the app's manifest does not declare. */
    @get:Rule(order = 0)
    val registerActivity = object : ExternalResource() {
        override fun before() {
            val app = ApplicationProvider.getApplicationContext<Application>()
            shadowOf(app.packageManager).addActivityIfNotPresent(ComponentName(app, ComponentActivity::class.java))
        }
    }

    @get:Rule(order = 1)
    val rule = createComposeRule()

    @get:Rule
    val temp = TemporaryFolder()

    private val app: Application = ApplicationProvider.getApplicationContext()
    private lateinit var stub: XtreamProviderStub
    private lateinit var container: AppContainer
    private lateinit var server: ServerProfileEntity
    private lateinit var nav: NavHostController
    private val dao get() = container.database.liveDao()

    /** A library synced from the provider stand-in, as the server and sync screens leave it. */
    @Before
    fun sync() {
        // The relative path resolves against the test run's working directory. The stub serves a
        // private copy, so nothing a test does can change the checked-in files.
        stub = XtreamProviderStub(temp.newFolder("provider-data").also { File("stubs/provider-data").copyRecursively(it) })
        container = AppContainer(app)
        server = runBlocking {
            container.library.ensureDefaultProfile()
            container.library.addServer("Teste", stub.baseUrl, "aldetra", "senha123").also { container.library.sync(it.id) }
        }
    }

    @After
    fun close() {
        // release is skipped when no player was initialised.
        container.initializedPlayerOrNull()?.release()
        stub.close()
        container.database.close()
    }

    /** Opens [route] in a host holding the editor routes as SmartIPTVApp registers them. */
    private fun show(route: String): AppViewModel {
        // A new view model on every call, returned so a test can read its state, such as the
        // active profile.
        val vm = AppViewModel(container)
        rule.setContent {
            nav = rememberNavController()
            NavHost(nav, startDestination = "start") {
                composable("start") {}
                composable("channel-editor/{channelId}") { ChannelEditorScreen(vm, nav, it.arguments?.getString("channelId").orEmpty()) }
                composable("merge/{channelId}") { MergeChannelsScreen(vm, nav, it.arguments?.getString("channelId").orEmpty()) }
                // A variant id that is not numeric becomes 0L instead of throwing.
                composable("variant-test/{variantId}") { VariantTestScreen(vm, nav, it.arguments?.getString("variantId")?.toLongOrNull() ?: 0L) }
                composable("variant-move/{variantId}") { VariantMoveScreen(vm, nav, it.arguments?.getString("variantId")?.toLongOrNull() ?: 0L) }
            }
            // LaunchedEffect(Unit) runs once per composition entry, so the target is pushed a
            // single time above "start".
            LaunchedEffect(Unit) { nav.navigate(route) }
        }
        return vm
    }

    /**
     * single { } throws if no synced variant, or more than one, has that source name.
     */
    private fun variant(sourceName: String): ChannelVariantEntity = runBlocking { dao.variantsForServer(server.id).single { it.sourceName == sourceName } }

    /** Also runs the main looper, where the player's coroutines resume. */
    private fun waitFor(condition: suspend () -> Boolean) = rule.waitUntil(15_000) {
        shadowOf(Looper.getMainLooper()).idle()
        runBlocking { condition() }
    }

    /** Clicks the first node showing [text]: in the editor, the row of the first variant listed. */
    private fun click(text: String, substring: Boolean = false) {
        waitFor { rule.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() }
        // Only the first match is clicked, which matters when several rows share a label.
        rule.onAllNodesWithText(text, substring)[0].performClick()
    }

    /**
     * Null while the player holds no media item, which is how stopped playback is detected.
     */
    private fun uri() = container.player.player.currentMediaItem?.localConfiguration?.uri?.toString()

    @Test
    fun editorRenamesHidesAndFavoritesTheChannel() {
        val globo = variant("Globo SP HD").logicalChannelId
        val vm = show(Routes.channelEditor(globo))
        waitFor { rule.onAllNodesWithText("Nome exibido").fetchSemanticsNodes().isNotEmpty() }
        // performTextReplacement replaces the field's whole content rather than appending to it.
        rule.onNodeWithText("Nome exibido").performTextReplacement("Globo da Casa")
        click("Ocultar canal")
        click("Favoritar")
        click("Salvar")
        // Read after the editor has loaded; !! throws if the view model still has no active
        // profile.
        val profileId = vm.activeProfile.value!!.id
        // Saving is asynchronous, so the stored customization is polled until the new name
        // appears.
        waitFor { dao.customization(profileId, globo)?.customName == "Globo da Casa" }
        assertTrue(runBlocking { dao.customization(profileId, globo)!!.hidden })
        waitFor { container.database.userDataDao().isFavorite(profileId, FavoriteType.LIVE.name, globo) }
    }

    @Test
    fun variantPriorityAndPrimaryDecideWhatPlayLivePicks() {
        val hd = variant("SporTV HD")
        val sportv = variant("SporTV FHD").logicalChannelId
        // Failover stays off, so the stand-in's media does not switch the variant the test reads.
        runBlocking {
            // Both variants end up in the channel that is edited and played below. Failover is
            // turned off in the same block, before the editor opens.
            container.library.mergeChannels(sportv, hd.logicalChannelId)
            container.settings.update(TechnicalSettings(autoFailover = false))
        }
        show(Routes.channelEditor(sportv))
        // The HD variant comes first (lower id, then the highest priority). FHD outranks it by 28 until it gets +30.
        for (priority in listOf(10, 20, 30)) {
            click("Prioridade +10")
            waitFor { rule.onAllNodesWithText("prioridade $priority ", substring = true).fetchSemanticsNodes().isNotEmpty() }
        }
        // click takes the first row, which is the HD variant, so that variant becomes primary.
        click("Principal")
        waitFor { dao.variantById(hd.id)!!.isPrimary }
        assertEquals(30, runBlocking { dao.variantById(hd.id)!!.manualPriority })
        // Called directly, so the check covers the controller's variant choice rather than any
        // screen.
        container.player.playLive(sportv)
        waitFor { uri() != null }
        // The HD variant wins even though the FHD variant outranks it before the bonus.
        assertEquals(hd.id, container.player.state.value.currentVariant?.id)
    }

    @Test
    fun mergeJoinsTheVariantsAndUnmergeSplitsThem() {
        val hd = variant("SporTV HD")
        val fhd = variant("SporTV FHD")
        show(Routes.merge(fhd.logicalChannelId))
        // The separator after the name limits the match to the row listing the HD channel.
        click("SporTV HD  ·", substring = true)
        // The source channel is deleted after its variants have moved.
        waitFor { dao.logicalById(hd.logicalChannelId) == null }
        assertEquals(fhd.logicalChannelId, runBlocking { dao.variantById(hd.id)!!.logicalChannelId })
        // After the merge, the screen pops back to the empty start route.
        waitFor { nav.currentDestination?.route == "start" }
        // Navigation runs on the UI thread once composition is idle.
        rule.runOnIdle { nav.navigate(Routes.channelEditor(fhd.logicalChannelId)) }
        click("Separar variantes")
        // Unmerging is asynchronous, so the test waits until the two variants point to different
        // channels.
        waitFor { dao.variantById(hd.id)!!.logicalChannelId != dao.variantById(fhd.id)!!.logicalChannelId }
        runBlocking {
            for (v in listOf(hd, fhd)) {
                val channel = dao.logicalById(dao.variantById(v.id)!!.logicalChannelId)
                // Each split channel is named after its variant's source name and holds only that
                // variant.
                assertEquals(v.sourceName, channel?.displayName)
                assertEquals(listOf(v.id), dao.variantsNow(channel!!.id).map { it.id })
            }
        }
    }

    @Test
    fun moveSendsTheVariantToTheChosenChannel() {
        val hd = variant("SporTV HD")
        val news = variant("GloboNews HD").logicalChannelId
        show(Routes.variantMove(hd.id))
        click("GloboNews HD")
        // Polled because the move is written asynchronously after the click.
        waitFor { dao.variantById(hd.id)!!.logicalChannelId == news }
        // The target channel now holds its own variant plus the one that was moved.
        assertEquals(setOf("GloboNews HD", "SporTV HD"), runBlocking { dao.variantsNow(news) }.map { it.sourceName }.toSet())
    }

    @Test
    fun variantTestPlaysItsStreamAndStopsOnLeaving() {
        val hd = variant("SporTV HD")
        show(Routes.variantTest(hd.id))
        // Opening the screen alone must start playback, so the test waits for a media item.
        waitFor { uri() != null }
        // The URL is built from the server's base URL, the live path with the server's
        // credentials, and the variant's stream id followed by an extension.
        assertTrue(uri()!!.startsWith("${server.baseUrl}/live/aldetra/senha123/${hd.streamId}."))
        waitFor { rule.onAllNodesWithText("Testando: SporTV HD").fetchSemanticsNodes().isNotEmpty() }
        click("Voltar")
        // Leaving the screen must clear the media item, and the check below confirms the current
        // variant is cleared too.
        waitFor { uri() == null }
        assertNull(container.player.state.value.currentVariant)
    }
}

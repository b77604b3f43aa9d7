package br.com.aldetra.tv.ui.screens

import android.app.Application
import android.content.ComponentName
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
import br.com.aldetra.tv.stubs.XtreamProviderStub
import br.com.aldetra.tv.ui.AppViewModel
import br.com.aldetra.tv.ui.Routes
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.After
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
        stub = XtreamProviderStub(temp.newFolder("provider-data").also { File("stubs/provider-data").copyRecursively(it) })
        container = AppContainer(app)
        server = runBlocking {
            container.library.ensureDefaultProfile()
            container.library.addServer("Teste", stub.baseUrl, "aldetra", "senha123").also { container.library.sync(it.id) }
        }
    }

    @After
    fun close() {
        stub.close()
        container.database.close()
    }

    /** Opens [route] in a host holding the editor routes as SmartIPTVApp registers them. */
    private fun show(route: String): AppViewModel {
        val vm = AppViewModel(container)
        rule.setContent {
            nav = rememberNavController()
            NavHost(nav, startDestination = "start") {
                composable("start") {}
                composable("channel-editor/{channelId}") { ChannelEditorScreen(vm, nav, it.arguments?.getString("channelId").orEmpty()) }
                composable("merge/{channelId}") { MergeChannelsScreen(vm, nav, it.arguments?.getString("channelId").orEmpty()) }
                composable("variant-test/{variantId}") { VariantTestScreen(vm, nav, it.arguments?.getString("variantId")?.toLongOrNull() ?: 0L) }
                composable("variant-move/{variantId}") { VariantMoveScreen(vm, nav, it.arguments?.getString("variantId")?.toLongOrNull() ?: 0L) }
            }
            LaunchedEffect(Unit) { nav.navigate(route) }
        }
        return vm
    }

    private fun variant(sourceName: String): ChannelVariantEntity = runBlocking { dao.variantsForServer(server.id).single { it.sourceName == sourceName } }

    private fun waitFor(condition: suspend () -> Boolean) = rule.waitUntil(15_000) { runBlocking { condition() } }

    private fun click(text: String) {
        waitFor { rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithText(text).performClick()
    }

    @Test
    fun editorRenamesHidesAndFavoritesTheChannel() {
        val globo = variant("Globo SP HD").logicalChannelId
        val vm = show(Routes.channelEditor(globo))
        waitFor { rule.onAllNodesWithText("Nome exibido").fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithText("Nome exibido").performTextReplacement("Globo da Casa")
        click("Ocultar canal")
        click("Favoritar")
        click("Salvar")
        val profileId = vm.activeProfile.value!!.id
        waitFor { dao.customization(profileId, globo)?.customName == "Globo da Casa" }
        assertTrue(runBlocking { dao.customization(profileId, globo)!!.hidden })
        waitFor { container.database.userDataDao().isFavorite(profileId, FavoriteType.LIVE.name, globo) }
    }
}

/*
 * Robolectric UI tests for the first-run flow: the server form, the region choice, sync, profile
 * selection and server removal, all against an XtreamProviderStub served at its baseUrl. @Before
 * builds a fresh AppContainer, creates the default profile and then an AppViewModel. showApp hosts
 * a NavHost that copies the first routes of LicensedAppContent. Tests check the screen text, the
 * navigation destination and the database through the DAOs. The stub is closed after each test.
 */
package br.com.aldetra.tv.ui.screens

import android.app.Application
import android.content.ComponentName
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.performTouchInput
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import androidx.test.core.app.ApplicationProvider
import br.com.aldetra.tv.AppContainer
import br.com.aldetra.tv.stubs.XtreamProviderStub
import br.com.aldetra.tv.ui.AppViewModel
import br.com.aldetra.tv.ui.OperationState
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** A tablet-sized window, so the whole server form fits on screen. */
@Config(qualifiers = "w1280dp-h900dp")
@RunWith(RobolectricTestRunner::class)
class CoreScreensTest {
    /** createComposeRule starts a ComponentActivity, which the app's manifest does not declare. */
    @get:Rule(order = 0)
    val registerActivity = object : ExternalResource() {
        override fun before() {
            val app = ApplicationProvider.getApplicationContext<Application>()
            // Registers ComponentActivity with the shadow package manager so the compose rule can
            // start it.
            shadowOf(app.packageManager).addActivityIfNotPresent(ComponentName(app, ComponentActivity::class.java))
        }
    }

    @get:Rule(order = 1)
    val rule = createComposeRule()

    /**
     * JUnit creates a new test instance for every test method, so each test gets its own stub,
     * closed in stop().
     */
    private val provider = XtreamProviderStub()
    private lateinit var container: AppContainer
    private lateinit var vm: AppViewModel
    private lateinit var nav: NavHostController

    @Before
    fun start() {
        container = AppContainer(ApplicationProvider.getApplicationContext())
        // As SmartIPTVApplication does at start.
        runBlocking { container.library.ensureDefaultProfile() }
        vm = AppViewModel(container)
    }

    @After
    fun stop() = provider.close()

    /** The first routes of LicensedAppContent's NavHost; "live" is another family's screen. */
    private fun showApp(start: String = "bootstrap") = rule.setContent {
        nav = rememberNavController()
        NavHost(nav, startDestination = start) {
            composable("bootstrap") { BootstrapScreen(vm, nav) }
            composable("servers") { ServerListScreen(vm, nav) }
            composable("region/{serverId}") { RegionScreen(vm, nav, it.arguments?.getString("serverId").orEmpty()) }
            composable("sync/{serverId}") { SyncScreen(vm, nav, it.arguments?.getString("serverId").orEmpty()) }
            composable("profile-select") { ProfileSelectScreen(vm, nav) }
            composable("home") { HomeScreen(vm, nav) }
            // Has an empty body, so the flow can end there without composing the live screen. The
            // test only checks that this route was reached.
            composable("live") {}
        }
    }

    /**
     * Exact match by default. Failure comes only after 30 seconds, which covers network calls to
     * the stub and the sync.
     */
    private fun waitForText(text: String, substring: Boolean = false) = rule.waitUntil(30_000) {
        rule.onAllNodes(hasText(text, substring = substring)).fetchSemanticsNodes().isNotEmpty()
    }

    private fun fillServerForm(url: String, password: String) {
        waitForText("Configure sua primeira conexão")
        // Each field is found by its set-text action combined with its label, because the label
        // text belongs to the field's semantics.
        rule.onNode(hasSetTextAction() and hasText("Servidor")).performTextInput(url)
        rule.onNode(hasSetTextAction() and hasText("Usuário")).performTextInput("aldetra")
        rule.onNode(hasSetTextAction() and hasText("Senha")).performTextInput(password)
    }

    @Test
    fun newUserAddsServerPicksRegionSyncsAndSeesHome() {
        showApp()
        fillServerForm(provider.baseUrl, "senha123")
        rule.onNodeWithText("Testar e salvar").performClick()
        waitForText("Qual é seu estado?")
        rule.onNodeWithText("SP").performClick()
        waitForText("Biblioteca pronta")
        // single() also asserts that exactly one server was stored.
        val server = runBlocking { container.database.serverDao().allNow().single() }
        assertEquals("SP", server.preferredRegion)
        rule.onNodeWithText("Entrar na TV").performClick()
        rule.waitUntil(10_000) { nav.currentDestination?.route == "live" }
        // NavController must be used on the main thread, so the navigation is posted through the
        // rule.
        rule.runOnUiThread { nav.navigate("home") }
        waitForText("Operação Fronteira")
        waitForText("Vale Escondido")
        // Matched as a substring, so any node whose text contains the name counts.
        waitForText("Globo", substring = true)
    }

    @Test
    fun cancellingASyncShowsNoError() {
        // The server is added directly through the library, so the test exercises only the view
        // model's sync and cancel.
        val server = runBlocking { container.library.addServer("Stand-in", provider.baseUrl, "aldetra", "senha123") }
        vm.sync(server.id)
        vm.cancelSync()
        // The cancelled sync winds down on the main looper.
        repeat(50) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(20) }
        // A cancelled sync must end in Idle rather than in an error state.
        assertEquals(OperationState.Idle, vm.operation.value)
    }

    @Test
    fun emptyUrlCannotBeSaved() {
        showApp()
        fillServerForm("", "senha123")
        // With an empty URL the button is disabled, and the check below confirms nothing was
        // saved.
        rule.onNodeWithText("Testar e salvar").assertIsNotEnabled()
        assertTrue(runBlocking { container.database.serverDao().allNow() }.isEmpty())
    }

    @Test
    fun profileSelectSwitchesActiveProfile() {
        // Created before the screen is shown, so the selection list contains it on first load.
        runBlocking { container.library.createProfile("Ana", kids = true) }
        showApp("profile-select")
        waitForText("Ana")
        rule.onNodeWithText("Ana").performClick()
        // The switch is written asynchronously, so the active profile is polled in the database.
        rule.waitUntil(10_000) { runBlocking { container.database.profileDao().active()?.name } == "Ana" }
    }

    @Test
    fun wrongPasswordShowsTheLoginErrorAndStoresNoServer() {
        showApp()
        fillServerForm(provider.baseUrl, "errada")
        rule.onNodeWithText("Testar e salvar").performClick()
        waitForText("Usuário ou senha inválidos.")
        // A failed login must not leave a server row behind.
        assertTrue(runBlocking { container.database.serverDao().allNow() }.isEmpty())
    }

    @Test
    fun deletingAServerRemovesItAndItsLibrary() {
        val server = runBlocking {
            // Sync runs inside the same runBlocking, so the library exists before the screen is
            // shown.
            container.library.addServer("Stand-in", provider.baseUrl, "aldetra", "senha123").also { container.library.sync(it.id) }
        }
        // Confirms the sync stored movies, so the empty check after deletion proves they were
        // removed.
        assertFalse(runBlocking { container.database.vodDao().all(server.id).first() }.isEmpty())
        showApp("servers")
        waitForText("Stand-in")
        // The remove action is reached through a long press on the server's row.
        rule.onNodeWithText("Stand-in").performTouchInput { longClick() }
        rule.onNodeWithText("Remover").performClick()
        // The view model's deletion resumes on the main looper, which Robolectric runs only when idled.
        rule.waitUntil(10_000) { shadowOf(Looper.getMainLooper()).idle(); runBlocking { container.database.serverDao().allNow() }.isEmpty() }
        // Deleting the server must also delete its VOD rows, not just the server row.
        assertTrue(runBlocking { container.database.vodDao().all(server.id).first() }.isEmpty())
    }
}

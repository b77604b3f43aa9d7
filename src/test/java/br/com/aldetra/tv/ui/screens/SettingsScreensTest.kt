/*
 * Composes a NavHost with the settings, profiles, categories, adult-content, diagnostics and live
 * screens. Every screen shares the fixture's view model. Tests act through clicks and text input,
 * then check the result in the container's PIN manager, settings store, database or library. Rules
 * run in order: temporary folder, then fixture, then an Android compose rule, which gives access
 * to the activity so file-picker results can be faked through Robolectric shadows. Each test calls
 * start() once before any interaction. start() assigns nav, which tests later use to navigate
 * directly or to read the current route. The wait helpers idle the main looper on each poll so
 * queued work can finish.
 */
package br.com.aldetra.tv.ui.screens

import android.net.Uri
import android.content.Intent
import android.app.Activity
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import br.com.aldetra.tv.AppContainer
import br.com.aldetra.tv.core.QualityPreference
import java.io.ByteArrayOutputStream
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * The settings, profiles, categories, adult-content and diagnostics routes, composed with the real
 * container and view model and a library synced from the provider stand-in.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1024dp-h768dp")
class SettingsScreensTest {
    @get:Rule(order = 0)
    val temp = TemporaryFolder()

    @get:Rule(order = 1)
    val f = LibraryScreenFixture(temp)

    /**
     * createAndroidComposeRule exposes rule.activity, which the export and import tests need for
     * their shadows and content resolver.
     */
    @get:Rule(order = 2)
    val rule = createAndroidComposeRule<ComponentActivity>()

    /**
     * Getters rather than stored values, so each read goes to the fixture when used.
     */
    private val container get() = f.container
    private val vm get() = f.vm
    private val serverId get() = f.serverId
    /**
     * Assigned inside setContent by start(); reading it before start() throws.
     */
    private lateinit var nav: NavHostController

    private fun start(route: String) {
        rule.setContent {
            nav = rememberNavController()
            NavHost(nav, startDestination = route) {
                composable("settings") { SettingsScreen(vm, nav) }
                composable("profiles") { ProfilesScreen(vm, nav) }
                composable("categories") { CategoriesScreen(vm, nav) }
                // A missing argument becomes an empty string, so the editor always receives
                // non-null type and id.
                composable("category-editor/{type}/{categoryId}") { entry ->
                    CategoryEditorScreen(vm, nav, entry.arguments?.getString("type").orEmpty(), entry.arguments?.getString("categoryId").orEmpty())
                }
                composable("adult-content") { AdultContentScreen(vm, nav) }
                composable("diagnostics") { ServerDiagnosticsScreen(vm, nav) }
                composable("epg-diagnostics") { EpgDiagnosticsScreen(vm, nav) }
                composable("mapping-diagnostics") { MappingDiagnosticsScreen(vm, nav) }
                composable("live") { LiveScreen(vm, nav) }
            }
        }
        // Waits for the first composition so tests can find nodes right away.
        rule.waitForIdle()
    }

    /**
     * runBlocking inside the poll lets the check call suspend DAO and library methods.
     */
    private fun waitFor(check: suspend () -> Boolean) = rule.waitUntil(10_000) { shadowOf(Looper.getMainLooper()).idle(); runBlocking { check() } }

    private fun waitForText(text: String, substring: Boolean = false) =
        rule.waitUntil(10_000) { shadowOf(Looper.getMainLooper()).idle(); rule.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() }

    @Test
    fun pinIsChangedAndAWrongPinKeepsTheCategoryBlocked() {
        start("adult-content")
        // A fresh install has no PIN; a PIN of three digits is refused.
        rule.onNodeWithText("PIN").performTextInput("123")
        rule.onNodeWithText("Confirmar PIN").performTextInput("123")
        rule.onNodeWithText("Definir PIN").assertIsNotEnabled()
        // Appending "4" to both fields makes them "1234"; four matching digits enable Definir PIN.
        rule.onNodeWithText("PIN").performTextInput("4")
        rule.onNodeWithText("Confirmar PIN").performTextInput("4")
        rule.onNodeWithText("Definir PIN").performClick()
        // Polls the PIN manager until the stored PIN is "1234".
        rule.waitUntil(10_000) { container.pinManager.verify("1234") }
        // Changing it asks for the current one.
        rule.onNodeWithText("Novo PIN").performTextInput("4321")
        rule.onNodeWithText("Confirmar PIN").performTextInput("4321")
        rule.onNodeWithText("Alterar PIN").performClick()
        // This "PIN" field belongs to the prompt for the current PIN, opened by Alterar PIN.
        rule.onNodeWithText("PIN").performTextInput("1234")
        rule.onNodeWithText("Confirmar").performClick()
        rule.waitUntil(10_000) { container.pinManager.verify("4321") }

        // Block keys for live categories take the form "<serverId>:<categoryId>"; here the
        // category id is "1".
        val key = "$serverId:1"
        // Categories load asynchronously; scrolling before they exist would find no node.
        rule.waitUntil(10_000) { vm.liveCategories.value.isNotEmpty() }
        rule.onNode(hasScrollToNodeAction()).performScrollToNode(hasText("CANAIS | ABERTOS"))
        // Clicks the first Bloquear button; the wait below confirms it was the one for category
        // "1".
        rule.onAllNodesWithText("Bloquear")[0].performClick()
        waitFor { container.library.isBlocked("default", "LIVE_CATEGORY", key) }
        rule.onNodeWithText("Desbloquear").performClick()
        rule.onNodeWithText("PIN").performTextInput("9999")
        rule.onNodeWithText("Confirmar").performClick()
        // A wrong PIN leaves the error text on the field; clearing that node empties the entry for
        // the next attempt.
        rule.onNodeWithText("PIN incorreto").performTextClearance()
        rule.onNodeWithText("PIN").performTextInput("4321")
        // The category is still blocked after the wrong PIN, checked before the right one is
        // confirmed.
        assertTrue(runBlocking { container.library.isBlocked("default", "LIVE_CATEGORY", key) })
        rule.onNodeWithText("Confirmar").performClick()
        waitFor { !container.library.isBlocked("default", "LIVE_CATEGORY", key) }
    }

    @Test
    fun kidsProfileIsCreatedAndActivated() {
        start("profiles")
        rule.onNodeWithText("Nome").performTextInput("Crianças")
        // Clicking the "Desligado" switch turns the kids option on; the database check below
        // requires isKids.
        rule.onNodeWithText("Desligado").performClick()
        rule.onNodeWithText("Salvar perfil").performClick()
        waitFor { container.database.profileDao().profiles().first().any { it.name == "Crianças" && it.isKids } }
        waitForText("Perfil infantil")
        // Clicking the new profile in the list makes it active, which the next wait reads from
        // profileDao().active().
        rule.onNodeWithText("Crianças").performClick()
        waitFor { container.database.profileDao().active()?.name == "Crianças" }
        // The marker follows the active-profile flow, which recomposes after the stored change.
        waitForText("● Crianças")
    }

    @Test
    fun qualityAndAToggleAreStoredAndReadBackAfterARestart() {
        start("settings")
        // The label appears more than once, so the first match is clicked to open the live TV
        // pane.
        rule.onAllNodesWithText("TV ao vivo")[0].performClick()
        waitForText("Sempre Full HD")
        rule.onNodeWithText("Sempre Full HD").performClick()
        // technical is a flow; first() reads the current stored value.
        waitFor { container.settings.technical.first().quality == QualityPreference.FHD }
        // The pane list, the pane and the quality row inside it all scroll: the pane is the second.
        rule.onAllNodes(hasScrollToNodeAction())[1].performScrollToNode(hasText("Zapping circular"))
        // The wait below expects circularZapping to be false, so this click switches it off from
        // on.
        rule.onNodeWithText("Zapping circular").performClick()
        waitFor { !container.settings.technical.first().circularZapping }
        // A new container reads what the settings screen stored.
        val restarted = runBlocking { AppContainer(f.app).settings.technical.first() }
        assertEquals(QualityPreference.FHD, restarted.quality)
        assertFalse(restarted.circularZapping)
    }

    @Test
    fun diagnosticsScreensShowTheSyncedLibrary() {
        start("diagnostics")
        // These counts come from the library the fixture synced, and they appear once loading
        // finishes.
        waitForText("Canais lógicos: 4")
        rule.onNodeWithText("Filmes: 3").assertExists()
        rule.onNodeWithText("Séries: 1").assertExists()
        // The report goes to the document the file picker answers with.
        val report = Uri.parse("content://documents/aldetra-diagnostico.txt")
        val written = ByteArrayOutputStream()
        val activity = shadowOf(rule.activity)
        // Writes to the report URI through this content resolver land in written.
        shadowOf(rule.activity.contentResolver).registerOutputStream(report, written)
        rule.onNodeWithText("Exportar relatório").performClick()
        // The picker intent is the one the export click started; its EXTRA_TITLE is the suggested
        // file name.
        val picker = activity.nextStartedActivityForResult.intent
        assertEquals("aldetra-diagnostico.txt", picker.getStringExtra(Intent.EXTRA_TITLE))
        // Delivers RESULT_OK with the report URI as if the user had picked it; this must run on
        // the UI thread.
        rule.runOnUiThread { activity.receiveResult(picker, Activity.RESULT_OK, Intent().setData(report)) }
        // Only after the result arrives does the app write the report to the registered stream.
        waitFor { written.toString(Charsets.UTF_8.name()).contains("Canais lógicos: 4") }
        rule.onNodeWithText("EPG detalhado").performClick()
        waitForText("Programas: ", substring = true)
        // The EPG screen must report a non-zero programme count.
        rule.onNodeWithText("Programas: 0 ·", substring = true).assertDoesNotExist()
        // Navigates straight to the mapping screen through the stored controller instead of
        // clicking there.
        rule.runOnUiThread { nav.navigate("mapping-diagnostics") }
        waitForText("não reconhecidos 4", substring = true)
    }

    @Test
    fun customizationsAreExportedResetAndImportedBack() {
        start("settings")
        val profile = runBlocking { container.library.activeProfileId() }
        val channel = runBlocking { container.database.liveDao().logicalNow(serverId) }.first().id
        // A local suspend function, so each wait re-reads the stored custom name.
        suspend fun customName() = container.database.liveDao().customization(profile, channel)?.customName
        // customizeChannel applies the lambda to the channel's customization; copy changes only
        // the name.
        runBlocking { container.library.customizeChannel(profile, channel) { it.copy(customName = "Canal Renomeado") } }
        // The file pickers answer with a document whose streams the test holds.
        val backup = Uri.parse("content://documents/aldetra-customizacoes.json")
        val written = ByteArrayOutputStream()
        val activity = shadowOf(rule.activity)
        shadowOf(rule.activity.contentResolver).registerOutputStream(backup, written)
        rule.onAllNodesWithText("Personalização")[0].performClick()
        waitForText("Exportar")
        rule.onNodeWithText("Exportar").performClick()
        // Answers the export's file picker with the backup URI, so the export writes into written.
        rule.runOnUiThread { activity.receiveResult(activity.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(backup)) }
        waitFor { written.size() > 0 }

        // Restaurar ajustes asks for confirmation, and Restaurar confirms; the custom name must
        // then be cleared.
        rule.onNodeWithText("Restaurar ajustes").performClick()
        rule.onNodeWithText("Restaurar").performClick()
        waitFor { customName() == null }

        // Serves the exported bytes back as the content of the same URI for the import.
        shadowOf(rule.activity.contentResolver).registerInputStream(backup, written.toByteArray().inputStream())
        rule.onNodeWithText("Importar").performClick()
        rule.runOnUiThread { activity.receiveResult(activity.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(backup)) }
        // The import restores the name the export captured.
        waitFor { customName() == "Canal Renomeado" }
    }

    @Test
    @Config(qualifiers = "w411dp-h800dp")
    fun voltarOnAHeaderRowGoesBackToTheSettings() {
        // At this narrow width the settings use a different layout than the other tests.
        start("settings")
        rule.onNodeWithText("Personalização").performClick()
        // The first scrollable node holds the entry, which may sit below the visible area.
        rule.onAllNodes(hasScrollToNodeAction())[0].performScrollToNode(hasText("Categorias / Minha TV"))
        rule.onNodeWithText("Categorias / Minha TV").performClick()
        waitForText("Selecione uma categoria", substring = true)
        // The long subtitle wraps beside the button instead of taking its width.
        rule.onNodeWithText("Voltar").performClick()
        // Voltar must pop back to the settings destination, read from the stored controller.
        waitFor { nav.currentDestination?.route == "settings" }
    }

    @Test
    fun customCategoryWithAChannelShowsInTheLiveCategories() {
        start("categories")
        // Combining matchers picks the editable field labelled "Nome da categoria".
        rule.onNode(hasSetTextAction() and hasText("Nome da categoria")).performTextInput("Minha Seleção")
        rule.onNodeWithText("Criar").performClick()
        val profile = runBlocking { container.library.activeProfileId() }
        waitFor { container.database.liveDao().customCategoriesNow(profile).any { it.name == "Minha Seleção" } }
        val category = runBlocking { container.database.liveDao().customCategoriesNow(profile) }.single { it.name == "Minha Seleção" }
        val channel = runBlocking { container.database.liveDao().logicalNow(serverId) }.first()
        // The channel is added through the library, not the UI, before navigating to the live
        // screen.
        runBlocking { container.library.addToCustomCategory(category.id, channel.id) }
        rule.runOnUiThread { nav.navigate("live") }
        // A custom category with a channel must be listed among the live categories.
        waitForText("Minha Seleção")
    }
}

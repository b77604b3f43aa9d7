/*
 * Robolectric Compose tests for the app's top-level UI. One renders LicensedAppContent with the
 * test application's container and waits for the first-connection prompt. The other wraps a
 * minimal NavHost in MobileNavigationScaffold and checks how switching tabs changes the back
 * stack. The activity registration rule (order 0) has to run before the compose rule (order 1),
 * because that rule launches a ComponentActivity.
 */
package br.com.aldetra.tv.ui

import android.content.ComponentName
import androidx.activity.ComponentActivity
import androidx.compose.material3.Text
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import br.com.aldetra.tv.SmartIPTVApplication
import br.com.aldetra.tv.ui.components.MobileNavigationScaffold
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SmartIPTVAppTest {
    /**
     * The cast throws ClassCastException unless Robolectric builds the application as
     * SmartIPTVApplication. The container passed to LicensedAppContent is read from this instance.
     */
    private val app = RuntimeEnvironment.getApplication() as SmartIPTVApplication

    /** createComposeRule starts a ComponentActivity, which the app's manifest does not declare. */
    @get:Rule(order = 0)
    val registerActivity = object : ExternalResource() {
        override fun before() {
            shadowOf(app.packageManager).addActivityIfNotPresent(ComponentName(app, ComponentActivity::class.java))
        }
    }

    @get:Rule(order = 1)
    val rule = createComposeRule()

    @Test
    fun licensedContentWithoutServersOpensTheServerList() {
        rule.setContent { LicensedAppContent(app.container) }
        // With no server stored, the content is expected to show the server setup form. waitUntil
        // polls the semantics tree until the prompt appears and fails the test after 30 seconds.
        rule.waitUntil(30_000) { rule.onAllNodesWithText("Configure sua primeira conexão").fetchSemanticsNodes().isNotEmpty() }
    }

    @Test
    fun mobileNavigationMovesBetweenTabs() {
        // Assigned inside setContent on first composition, so the assertions after the clicks read
        // the controller the scaffold actually drives.
        lateinit var nav: NavHostController
        rule.setContent {
            nav = rememberNavController()
            MobileNavigationScaffold(nav) { modifier ->
                NavHost(nav, startDestination = "home", modifier = modifier) {
                    // Every route the scaffold can open is registered, and each shows "rota
                    // <route>". Navigating to an unregistered route would throw, and a wrong tab
                    // would show the wrong label.
                    listOf("home", "live", "movies", "series", "favorites", "search", "settings").forEach { route ->
                        composable(route) { Text("rota $route") }
                    }
                }
            }
        }
        rule.onNodeWithText("Filmes").performClick()
        rule.onNodeWithText("rota movies").assertIsDisplayed()
        // "Buscar" is not a visible tab here, so the "Mais" entry has to be opened before it can
        // be clicked.
        rule.onNodeWithText("Mais").performClick()
        rule.onNodeWithText("Buscar").performClick()
        rule.onNodeWithText("rota search").assertIsDisplayed()
        // A tab replaces the one before it: back leaves the app instead of returning to Filmes.
        assertEquals("search", nav.currentDestination?.route)
        // A null previous entry means the stack holds only the search destination, so the earlier
        // "movies" entry was popped rather than kept underneath.
        assertNull(nav.previousBackStackEntry)
    }
}

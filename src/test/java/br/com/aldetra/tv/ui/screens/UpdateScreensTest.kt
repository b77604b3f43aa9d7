/*
 * Launches the whole app while a local update server offers a required release. It checks that the
 * mandatory-update screen appears with the new version and a download button. It also checks that
 * the container's update state is required and in the AVAILABLE phase. The stub listens on the
 * port from the app's update_server_url resource, so the app's own update check reaches it. The
 * registerActivity rule has order 0 and runs before the compose rule, which has order 1.
 */
package br.com.aldetra.tv.ui.screens

import android.app.Application
import android.content.ComponentName
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.test.core.app.ApplicationProvider
import br.com.aldetra.tv.AppContainer
import br.com.aldetra.tv.R
import br.com.aldetra.tv.stubs.UpdateServerStub
import br.com.aldetra.tv.ui.SmartIPTVApp
import br.com.aldetra.tv.updater.UpdatePhase
import java.net.URI
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class UpdateScreensTest {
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
    val folder = TemporaryFolder()

    @Test
    fun requiredReleaseShowsMandatoryScreen() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        // The APK content is arbitrary text; only being served matters here.
        val apk = folder.newFile("aldetra-12.apk").apply { writeText("versão obrigatória") }
        // Takes only the port from the configured URL, so the stub answers where the app looks.
        val port = URI(app.getString(R.string.update_server_url)).port
        // use closes the stub when the block ends, whether the assertions pass or throw.
        UpdateServerStub(port, apk, "0.2.0-mobile.12", 12, required = true).use {
            // The container is built after the stub is listening, so its first check finds the
            // release.
            val container = AppContainer(app)
            // The app starts its update check itself, and the required release comes before the licence gate.
            rule.setContent { SmartIPTVApp(container) }
            // Waits up to 15 s, covering the app's check and its network round trip.
            rule.waitUntil(15_000) { rule.onAllNodesWithText("Atualização necessária").fetchSemanticsNodes().isNotEmpty() }
            // The state must be both required and AVAILABLE; the screen alone would not show which
            // phase holds.
            assertTrue(container.updates.state.value.let { it.required && it.phase == UpdatePhase.AVAILABLE })
            rule.onNodeWithText("Nova versão: 0.2.0-mobile.12").assertIsDisplayed()
            rule.onNodeWithText("Baixar atualização").assertIsDisplayed()
        }
    }
}

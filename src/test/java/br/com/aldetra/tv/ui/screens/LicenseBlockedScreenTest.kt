/*
 * Checks that the licence-blocked screen shows a snapshot's message, QR code and activation code,
 * and that it calls its retry callback. It also checks that the QR code goes away once the action
 * URL is no longer HTTPS. The snapshot lives in Compose state, so reassigning it recomposes the
 * same screen without a second setContent. The registerActivity rule has order 0 and runs before
 * the compose rule, which has order 1. That way the package manager knows the ComponentActivity
 * before the compose rule launches it.
 */
package br.com.aldetra.tv.ui.screens

import android.app.Application
import android.content.ComponentName
import androidx.activity.ComponentActivity
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import br.com.aldetra.tv.licensing.LicenseAction
import br.com.aldetra.tv.licensing.LicenseCode
import br.com.aldetra.tv.licensing.LicenseSnapshot
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1024dp-h768dp")
class LicenseBlockedScreenTest {
    /** createComposeRule starts a ComponentActivity, which the app's manifest does not declare. */
    @get:Rule(order = 0)
    val registerActivity = object : ExternalResource() {
        override fun before() {
            val app = ApplicationProvider.getApplicationContext<Application>()
            // Registers the activity only if it is absent, so repeated runs in the same process
            // don't add it twice.
            shadowOf(app.packageManager).addActivityIfNotPresent(ComponentName(app, ComponentActivity::class.java))
        }
    }

    /**
     * Order 1 puts this rule inside registerActivity, so the activity is registered before this
     * rule starts it.
     */
    @get:Rule(order = 1)
    val rule = createComposeRule()

    @Test
    fun showsActivationCodeAndQrOnlyForHttpsAction() {
        // Holding the snapshot in mutableStateOf lets the reassignment further down trigger
        // recomposition of the screen already set.
        var snapshot by mutableStateOf(
            LicenseSnapshot(
                code = LicenseCode.TRIAL_EXPIRED,
                action = LicenseAction(type = "activate", url = "https://aldetra.example/ativar?codigo=K7Q2-9XMD"),
                activationCode = "K7Q2-9XMD",
            ),
        )
        // Counts calls to onRetry; one click on the retry button must leave it at exactly 1.
        var retries = 0
        rule.setContent { LicenseBlockedScreen(snapshot, onRetry = { retries++ }) }

        rule.onNodeWithText("Seu período gratuito terminou").assertIsDisplayed()
        rule.onNodeWithContentDescription("QR Code para ativação ou renovação").assertIsDisplayed()
        // With an HTTPS action the activation code is on screen twice, so the count is 2 here and
        // drops to 1 once the QR code is gone.
        rule.onAllNodesWithText("K7Q2-9XMD").assertCountEquals(2)
        rule.onNodeWithText("Já renovei / verificar novamente").performClick()
        assertEquals(1, retries)

        // copy keeps the licence code and the activation code; only the action changes, to a plain
        // http URL.
        snapshot = snapshot.copy(action = LicenseAction(url = "http://aldetra.example/ativar"))
        // The compose rule waits for recomposition after the state change, so these assertions see
        // the new snapshot.
        rule.onNodeWithContentDescription("QR Code para ativação ou renovação").assertDoesNotExist()
        rule.onAllNodesWithText("K7Q2-9XMD").assertCountEquals(1)
    }
}

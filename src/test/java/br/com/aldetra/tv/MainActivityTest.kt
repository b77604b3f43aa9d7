package br.com.aldetra.tv

import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import br.com.aldetra.tv.stubs.LicenseServerStub
import java.net.URI
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app = RuntimeEnvironment.getApplication() as SmartIPTVApplication
    private val licenseServer = object : ExternalResource() {
        lateinit var stub: LicenseServerStub
        override fun before() { stub = LicenseServerStub(URI(app.getString(R.string.license_server_url)).port) }
        override fun after() { runCatching { stub.close() } }
    }
    private val rule = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val chain: RuleChain = RuleChain.outerRule(licenseServer).around(rule)

    @Test
    fun startsBehindTheLicenceGateThatRefuses() {
        rule.waitUntil(30_000) { rule.onAllNodesWithText("Não foi possível validar a licença").fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithText(LicenseServerStub.MESSAGE, substring = true).assertExists()
        rule.onNodeWithText("Configure sua primeira conexão").assertDoesNotExist()
        assertFalse(app.container.licensing.state.value.allowsUsage)
        // The retry asks again; with the server gone, the kept refusal stands, now from the cache.
        licenseServer.stub.close()
        rule.onNodeWithText("Já renovei / verificar novamente").performClick()
        rule.waitUntil(30_000) { app.container.licensing.state.value.fromCache }
        rule.onNodeWithText(LicenseServerStub.MESSAGE, substring = true).assertExists()
    }
}

/*
 * Runs LicenseManager against LicenseServerStub listening on the port taken from the
 * license_server_url resource. A live refusal blocks usage, shows the server's message, and stays
 * blocked from cache once the server is gone. When nothing listens, the check ends in
 * NETWORK_REQUIRED.
 */
package br.com.aldetra.tv.licensing

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import br.com.aldetra.tv.R
import br.com.aldetra.tv.stubs.LicenseServerStub
import java.net.URI
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LicenseManagerTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    /**
     * The stub binds to the same port the manager will call, so the manager needs no test wiring.
     */
    private val port = URI(app.getString(R.string.license_server_url)).port

    /**
     * Suspends until a state matches the predicate, giving up after 30 s with a timeout exception.
     */
    private fun LicenseManager.settled(until: (LicenseSnapshot) -> Boolean) = runBlocking {
        withTimeout(30_000) { state.first(until) }
    }

    @Test
    fun refusalBlocksWithServerMessageThenStaysBlockedOffline() {
        val manager = LicenseManager(app)
        assertEquals(LicenseCode.CHECKING, manager.state.value.code)
        LicenseServerStub(port).use {
            manager.start()
            val refused = manager.settled { it.code != LicenseCode.CHECKING }
            assertFalse(refused.allowsUsage)
            assertFalse(refused.fromCache)
            assertTrue(refused.message.orEmpty().contains(LicenseServerStub.MESSAGE))
        }
        // The use block has closed the stub, so this refresh reaches no server and must fall back
        // to the cached refusal.
        manager.refreshNow()
        val offline = manager.settled { it.fromCache }
        assertFalse(offline.allowsUsage)
        assertTrue(offline.message.orEmpty().contains(LicenseServerStub.MESSAGE))
    }

    @Test
    fun noServerListeningRequiresNetwork() {
        val manager = LicenseManager(app)
        manager.start()
        assertEquals(LicenseCode.NETWORK_REQUIRED, manager.settled { it.code != LicenseCode.CHECKING }.code)
    }
}

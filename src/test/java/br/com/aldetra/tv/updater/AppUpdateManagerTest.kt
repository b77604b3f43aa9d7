/*
 * Exercises AppUpdateManager against UpdateServerStub on the port from update_server_url. The
 * optional-release test goes from check through download, byte comparison, install permission and
 * install intent. The other two cover a checksum mismatch and a release equal to the installed
 * version. serve() writes an APK into the temporary folder and starts a stub publishing it; the
 * @After method closes that stub. await blocks on the manager's state flow until it reaches a
 * given phase and fails if that takes longer than 15 s.
 */
package br.com.aldetra.tv.updater

import android.app.Application
import android.content.Intent
import android.provider.Settings
import androidx.test.core.app.ApplicationProvider
import br.com.aldetra.tv.R
import br.com.aldetra.tv.stubs.UpdateServerStub
import java.io.File
import java.net.URI
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AppUpdateManagerTest {
    @get:Rule
    val folder = TemporaryFolder()

    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val port = URI(app.getString(R.string.update_server_url)).port
    /**
     * Nullable so stopServer can run even when a test never served a release.
     */
    private var server: UpdateServerStub? = null

    @After
    fun stopServer() {
        server?.close()
    }

    private fun serve(versionCode: Int, bytes: ByteArray): File {
        val apk = folder.newFile("aldetra-$versionCode.apk").apply { writeBytes(bytes) }
        // The version name follows "0.1.0-mobile.<versionCode>", for example "0.1.0-mobile.11".
        server = UpdateServerStub(port, apk, "0.1.0-mobile.$versionCode", versionCode, releaseNotes = "Correções")
        return apk
    }

    private fun AppUpdateManager.await(phase: UpdatePhase): UpdateState =
        runBlocking { withTimeout(15_000) { state.first { it.phase == phase } } }

    @Test
    fun optionalReleaseIsDownloadedVerifiedAndInstalled() {
        // 200,000 bytes cycling through 0 to 250, for example byte 251 is 0 again, so a truncated
        // or reordered download shows in the comparison.
        val bytes = ByteArray(200_000) { (it % 251).toByte() }
        serve(11, bytes)
        val manager = AppUpdateManager(app)
        manager.start()
        val available = manager.await(UpdatePhase.AVAILABLE)
        assertEquals(11, available.release?.versionCode)
        assertTrue(available.optionalVisible)

        manager.downloadUpdate()
        val ready = manager.await(UpdatePhase.READY)
        // The downloaded file must equal the served bytes exactly.
        assertArrayEquals(bytes, File(ready.downloadedPath!!).readBytes())

        manager.installDownloaded()
        // Without permission to install packages, installing stops at NEEDS_PERMISSION.
        manager.await(UpdatePhase.NEEDS_PERMISSION)
        manager.requestInstallPermission()
        // Requesting permission opens the system screen for unknown app sources.
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(app).nextStartedActivity.action)
        // Once the permission is granted, the second install attempt reaches INSTALLING and starts
        // a view intent with the APK MIME type.
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)

        manager.installDownloaded()
        manager.await(UpdatePhase.INSTALLING)
        val install = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, install.action)
        assertEquals("application/vnd.android.package-archive", install.type)
    }

    @Test
    fun checksumMismatchEndsInError() {
        val apk = serve(11, "versão publicada".toByteArray())
        val manager = AppUpdateManager(app)
        manager.start()
        manager.await(UpdatePhase.AVAILABLE)
        // Rewritten after AVAILABLE, so the downloaded bytes differ from those published when the
        // release was announced.
        apk.writeText("arquivo trocado depois da publicação")

        manager.downloadUpdate()
        val error = manager.await(UpdatePhase.ERROR)
        assertTrue(error.message!!.contains("SHA-256"))
        // A failed verification leaves no file at the manager's download path.
        assertFalse(File(app.filesDir, "updates/aldetra-11.apk").exists())
    }

    @Test
    fun sameVersionIsUpToDate() {
        // The installed version is the package's own, whatever it is.
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).versionCode = 12
        // The served version equals the installed 12, so the check ends UP_TO_DATE with no update
        // available.
        serve(12, "versão instalada".toByteArray())
        val manager = AppUpdateManager(app)
        manager.start()
        assertFalse(manager.await(UpdatePhase.UP_TO_DATE).updateAvailable)
    }
}

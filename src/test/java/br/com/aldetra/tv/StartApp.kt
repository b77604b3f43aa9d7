package br.com.aldetra.tv

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import br.com.aldetra.tv.licensing.LicenseCode
import br.com.aldetra.tv.stubs.LicenseServerStub
import br.com.aldetra.tv.stubs.UpdateServerStub
import br.com.aldetra.tv.stubs.XtreamProviderStub
import java.io.File
import java.net.URI
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper

/**
 * The start command (README): `mvn -B test -Dtest=StartApp`. Starts the stand-ins from stubs/,
 * builds MainActivity under Robolectric, lets it settle, prints the texts on screen and saves a
 * screenshot to target/start-screen.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
class StartApp {
    @Test
    fun main() {
        val app = RuntimeEnvironment.getApplication() as SmartIPTVApplication
        val release = File("target/start-release.apk").apply { writeText("AldeTra") }
        XtreamProviderStub().use { provider ->
            LicenseServerStub(URI(app.getString(R.string.license_server_url)).port).use {
                UpdateServerStub(URI(app.getString(R.string.update_server_url)).port, release, "0.2.0", 2).use {
                    println("Provedor IPTV (stand-in): ${provider.baseUrl} (aldetra / senha123)")
                    val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
                    val deadline = System.currentTimeMillis() + 30_000
                    while (app.container.licensing.state.value.code == LicenseCode.CHECKING && System.currentTimeMillis() < deadline) {
                        ShadowLooper.idleMainLooper()
                        Thread.sleep(100)
                    }
                    repeat(20) { ShadowLooper.idleMainLooper(); Thread.sleep(50) }

                    val content = activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ViewGroup
                    val texts = mutableListOf<String>()
                    fun walk(node: SemanticsNode) {
                        node.config.getOrNull(SemanticsProperties.Text)?.forEach { texts += it.text }
                        node.children.forEach(::walk)
                    }
                    walk((content.getChildAt(0) as ViewRootForTest).semanticsOwner.rootSemanticsNode)
                    texts.forEach(::println)

                    val root = activity.window.decorView
                    val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
                    root.draw(Canvas(bitmap))
                    val png = File("target/start-screen.png")
                    png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
                    println("Captura de tela: ${png.absolutePath}")
                }
            }
        }
    }
}

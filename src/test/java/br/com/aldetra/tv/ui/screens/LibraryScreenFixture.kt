package br.com.aldetra.tv.ui.screens

import android.app.Application
import android.content.ComponentName
import androidx.activity.ComponentActivity
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.media3.common.Player
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import androidx.test.core.app.ApplicationProvider
import br.com.aldetra.tv.AppContainer
import br.com.aldetra.tv.player.SmartPlayerController
import br.com.aldetra.tv.stubs.XtreamProviderStub
import br.com.aldetra.tv.ui.AppViewModel
import kotlinx.coroutines.runBlocking
import org.junit.rules.ExternalResource
import org.junit.rules.TemporaryFolder
import org.robolectric.Shadows.shadowOf
import java.io.File

/**
 * The real container and view model with a library synced from the provider stand-in, and the
 * app's routes for the live, guide, favorites and search screens (other routes show their path).
 */
class LibraryScreenFixture(private val temp: TemporaryFolder) : ExternalResource() {
    val app: Application = ApplicationProvider.getApplicationContext()
    /** The stand-in's data files, which a test may change. */
    lateinit var data: File
    private lateinit var stub: XtreamProviderStub
    lateinit var container: AppContainer
    lateinit var vm: AppViewModel
    lateinit var serverId: String
    var nav: NavHostController? = null

    override fun before() {
        // createComposeRule starts a ComponentActivity, which the app's manifest does not declare.
        shadowOf(app.packageManager).addActivityIfNotPresent(ComponentName(app, ComponentActivity::class.java))
        data = temp.newFolder("provider-data").also { File("stubs/provider-data").copyRecursively(it) }
        stub = XtreamProviderStub(data)
        container = AppContainer(app)
        serverId = runBlocking {
            container.library.ensureDefaultProfile()
            container.library.addServer("Teste", stub.baseUrl, "aldetra", "senha123").also { container.library.sync(it.id) }.id
        }
        vm = AppViewModel(container)
    }

    override fun after() {
        container.initializedPlayerOrNull()?.release()
        stub.close()
        container.database.close()
    }

    fun channelId(name: String): String = runBlocking { container.database.liveDao().logicalNow(serverId) }.first { it.displayName == name }.id

    @Composable
    fun Routes(start: String) {
        val controller = rememberNavController().also { nav = it }
        NavHost(controller, startDestination = start) {
            composable("live") { LiveScreen(vm, controller) }
            composable("player/{channelId}") { entry ->
                LivePlayerScreen(vm, controller, entry.arguments?.getString("channelId").orEmpty(), null)
            }
            composable("player/{channelId}/category/{categoryKey}") { entry ->
                LivePlayerScreen(vm, controller, entry.arguments?.getString("channelId").orEmpty(), entry.arguments?.getString("categoryKey"))
            }
            composable("guide") { GuideScreen(vm, controller) }
            composable("favorites") { FavoritesScreen(vm, controller) }
            composable("search") { SearchScreen(vm, controller) }
            composable("movie/{itemId}") { entry -> Text("movie/" + entry.arguments?.getString("itemId")) }
            composable("series-detail/{itemId}") { entry -> Text("series-detail/" + entry.arguments?.getString("itemId")) }
            composable("channel-editor/{channelId}") { entry -> Text("channel-editor/" + entry.arguments?.getString("channelId")) }
        }
    }
}

/**
 * The URLs that the app's player holds each time it reaches STATE_READY. Robolectric's audio output
 * takes samples at once, so a movie of the stand-in plays to its end within moments and a live
 * stream buffers again as soon as it has played what has come: the state can't be polled.
 */
fun SmartPlayerController.readyUrls(): List<String> = mutableListOf<String>().also { urls ->
    player.addListener(object : Player.Listener {
        override fun onPlaybackStateChanged(playbackState: Int) {
            if (playbackState == Player.STATE_READY) urls += player.currentMediaItem?.localConfiguration?.uri.toString()
        }
    })
}

/*
 * Shows the app's top-level screen, chosen by update and license state, and once usage is allowed
 * hosts the navigation graph. SmartIPTVApp collects the licensing and update state flows plus the
 * technical settings, starts both services once, and then picks one branch by priority.
 * LicensedAppContent creates a single nav controller and a single AppViewModel, and every route in
 * the graph shares them. Each route reads its arguments as strings from the back-stack entry, with
 * fallback values when an argument is missing or does not parse.
 */
package br.com.aldetra.tv.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Modifier
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavHostController
import androidx.navigation.compose.composable
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.rememberNavController
import br.com.aldetra.tv.AppContainer
import br.com.aldetra.tv.licensing.LicenseCode
import br.com.aldetra.tv.repository.TechnicalSettings
import br.com.aldetra.tv.ui.components.MobileNavigationScaffold
import br.com.aldetra.tv.ui.components.LoadingState
import br.com.aldetra.tv.ui.screens.AdultContentScreen
import br.com.aldetra.tv.ui.screens.BootstrapScreen
import br.com.aldetra.tv.ui.screens.CategoriesScreen
import br.com.aldetra.tv.ui.screens.CategoryEditorScreen
import br.com.aldetra.tv.ui.screens.ChannelEditorScreen
import br.com.aldetra.tv.ui.screens.EpgDiagnosticsScreen
import br.com.aldetra.tv.ui.screens.EpisodePlayerScreen
import br.com.aldetra.tv.ui.screens.FavoritesScreen
import br.com.aldetra.tv.ui.screens.GuideScreen
import br.com.aldetra.tv.ui.screens.HomeScreen
import br.com.aldetra.tv.ui.screens.LicenseBlockedScreen
import br.com.aldetra.tv.ui.screens.LivePlayerScreen
import br.com.aldetra.tv.ui.screens.LiveScreen
import br.com.aldetra.tv.ui.screens.MandatoryUpdateScreen
import br.com.aldetra.tv.ui.screens.MappingDiagnosticsScreen
import br.com.aldetra.tv.ui.screens.MergeChannelsScreen
import br.com.aldetra.tv.ui.screens.MovieDetailScreen
import br.com.aldetra.tv.ui.screens.MoviesScreen
import br.com.aldetra.tv.ui.screens.OptionalUpdateNotice
import br.com.aldetra.tv.ui.screens.ProfileSelectScreen
import br.com.aldetra.tv.ui.screens.ProfilesScreen
import br.com.aldetra.tv.ui.screens.RegionScreen
import br.com.aldetra.tv.ui.screens.SearchScreen
import br.com.aldetra.tv.ui.screens.SeriesDetailScreen
import br.com.aldetra.tv.ui.screens.SeriesScreen
import br.com.aldetra.tv.ui.screens.ServerDiagnosticsScreen
import br.com.aldetra.tv.ui.screens.ServerListScreen
import br.com.aldetra.tv.ui.screens.SettingsScreen
import br.com.aldetra.tv.ui.screens.SyncScreen
import br.com.aldetra.tv.ui.screens.TrialStartupNotice
import br.com.aldetra.tv.ui.screens.VariantMoveScreen
import br.com.aldetra.tv.ui.screens.VariantTestScreen
import br.com.aldetra.tv.ui.screens.VodPlayerScreen

@Composable
fun SmartIPTVApp(container: AppContainer) {
    // Collection follows the lifecycle, so it pauses while the owner is below STARTED, and each
    // new value recomposes this function.
    val licenseState by container.licensing.state.collectAsStateWithLifecycle()
    val updateState by container.updates.state.collectAsStateWithLifecycle()
    // The state is null until settings are first delivered, and production restarts whenever
    // container.settings changes. The collector is handed the produce scope.
    val technicalSettings by produceState<TechnicalSettings?>(null, container.settings) {
        container.settings.technical.collect(TechnicalSettingsStateCollector(this))
    }

    // Keyed on Unit, so this runs once each time SmartIPTVApp enters composition and not on
    // recompositions. Licensing is started before updates.
    LaunchedEffect(Unit) {
        container.licensing.start()
        container.updates.start()
    }

    // The safeDrawing insets pad every branch away from system bars and display cutouts.
    Box(Modifier.fillMaxSize().windowInsetsPadding(WindowInsets.safeDrawing)) {
        // Branch order sets priority. A required update that is available blocks the app even
        // under a valid license. With required = true but updateAvailable = false, control falls
        // through to the license checks.
        when {
            updateState.required && updateState.updateAvailable -> MandatoryUpdateScreen(container.updates, updateState)
            licenseState.code == LicenseCode.CHECKING -> LoadingState("Validando licença...")
            // The content and both notices share one Box, so the notices are drawn on top of the
            // navigation content.
            licenseState.allowsUsage -> Box(Modifier) {
                LicensedAppContent(container)
                TrialStartupNotice(licenseState)
                // The explicit == true treats null, meaning settings not yet loaded, the same as
                // false, so the optional update notice stays hidden until settings arrive.
                if (technicalSettings?.showOptionalUpdatesAutomatically == true) {
                    OptionalUpdateNotice(container.updates, updateState)
                }
            }
            else -> LicenseBlockedScreen(licenseState, onRetry = { container.licensing.refreshNow() })
        }
    }
}

@Composable
internal fun LicensedAppContent(container: AppContainer) {
    // The controller is remembered, so it and its back stack survive recomposition of this
    // function.
    val navController = rememberNavController()
    // The view model is obtained outside NavHost, so it is scoped to the enclosing owner rather
    // than to each destination, and all screens receive the same instance. The factory is only
    // used when that instance is first created.
    val viewModel: AppViewModel = viewModel(factory = AppViewModelFactory(container))
    MobileNavigationScaffold(navController) { contentModifier ->
        NavHost(navController = navController, startDestination = "bootstrap", modifier = contentModifier) {
        composable("bootstrap") { BootstrapScreen(viewModel, navController) }
        composable("servers") { ServerListScreen(viewModel, navController) }
        // When serverId is absent, orEmpty passes "" instead of null, so the screen always gets a
        // non-null id.
        composable("region/{serverId}") { entry ->
            RegionScreen(viewModel, navController, entry.arguments?.getString("serverId").orEmpty())
        }
        composable("sync/{serverId}") { entry ->
            SyncScreen(viewModel, navController, entry.arguments?.getString("serverId").orEmpty())
        }
        composable("profile-select") { ProfileSelectScreen(viewModel, navController) }
        composable("home") { HomeScreen(viewModel, navController) }
        composable("live") { LiveScreen(viewModel, navController) }
        // Without a category segment, the player gets a null initial category.
        composable("player/{channelId}") { entry ->
            LivePlayerScreen(viewModel, navController, entry.arguments?.getString("channelId").orEmpty(), null)
        }
        // This route passes categoryKey through as nullable, unlike the ids, which fall back to
        // "".
        composable("player/{channelId}/category/{categoryKey}") { entry ->
            LivePlayerScreen(
                viewModel = viewModel,
                navController = navController,
                selectedChannelId = entry.arguments?.getString("channelId").orEmpty(),
                initialCategoryKey = entry.arguments?.getString("categoryKey")
            )
        }
        composable("guide") { GuideScreen(viewModel, navController) }
        composable("movies") { MoviesScreen(viewModel, navController) }
        composable("movie/{itemId}") { entry ->
            MovieDetailScreen(viewModel, navController, entry.arguments?.getString("itemId").orEmpty())
        }
        // The restart query argument is optional. Its absence, or any text other than "true" in
        // any letter case, gives false. For example, "?restart=TRUE" gives true and "?restart=1"
        // gives false.
        composable("vod-player/{itemId}?restart={restart}") { entry ->
            val restart = entry.arguments?.getString("restart")?.toBoolean() ?: false
            VodPlayerScreen(viewModel, navController, entry.arguments?.getString("itemId").orEmpty(), restart)
        }
        composable("series") { SeriesScreen(viewModel, navController) }
        composable("series-detail/{itemId}") { entry ->
            SeriesDetailScreen(viewModel, navController, entry.arguments?.getString("itemId").orEmpty())
        }
        composable("episode-player/{itemId}") { entry ->
            EpisodePlayerScreen(viewModel, navController, entry.arguments?.getString("itemId").orEmpty())
        }
        composable("favorites") { FavoritesScreen(viewModel, navController) }
        composable("search") { SearchScreen(viewModel, navController) }
        composable("settings") { SettingsScreen(viewModel, navController) }
        composable("channel-editor/{channelId}") { entry ->
            ChannelEditorScreen(
                viewModel = viewModel,
                navController = navController,
                channelId = entry.arguments?.getString("channelId").orEmpty()
            )
        }
        composable("merge/{channelId}") { entry ->
            MergeChannelsScreen(
                viewModel = viewModel,
                navController = navController,
                channelId = entry.arguments?.getString("channelId").orEmpty()
            )
        }
        // The variant id is parsed as a Long. A missing or non-numeric value, such as "abc",
        // becomes 0L.
        composable("variant-test/{variantId}") { entry ->
            VariantTestScreen(
                viewModel = viewModel,
                navController = navController,
                variantId = entry.arguments?.getString("variantId")?.toLongOrNull() ?: 0L
            )
        }
        // This route uses the same parsing and 0L fallback as variant-test.
        composable("variant-move/{variantId}") { entry ->
            VariantMoveScreen(
                viewModel = viewModel,
                navController = navController,
                variantId = entry.arguments?.getString("variantId")?.toLongOrNull() ?: 0L
            )
        }
        composable("diagnostics") { ServerDiagnosticsScreen(viewModel, navController) }
        composable("epg-diagnostics") { EpgDiagnosticsScreen(viewModel, navController) }
        composable("mapping-diagnostics") { MappingDiagnosticsScreen(viewModel, navController) }
        composable("profiles") { ProfilesScreen(viewModel, navController) }
        composable("categories") { CategoriesScreen(viewModel, navController) }
        // Both path segments are required by the pattern. Each is passed on as a string, with ""
        // when absent.
        composable("category-editor/{type}/{categoryId}") { entry ->
            CategoryEditorScreen(
                vm = viewModel,
                nav = navController,
                type = entry.arguments?.getString("type").orEmpty(),
                categoryId = entry.arguments?.getString("categoryId").orEmpty()
            )
        }
        // This is the last route in the graph. Any route string not declared above has no
        // destination here.
        composable("adult-content") { AdultContentScreen(viewModel, navController) }
        }
    }
}

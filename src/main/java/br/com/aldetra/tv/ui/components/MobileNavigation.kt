/*
 * Wraps screen content in the app's main navigation and picks the layout from the current
 * back-stack route and the window size. Wide or landscape windows get a side menu and other
 * windows get a bottom bar. Both menus appear only on main routes. Each menu attaches one shared
 * FocusRequester to its selected item, so when remote navigation is enabled the scaffold can move
 * focus there a couple of frames after activation. Every menu item navigates through navigateMain,
 * which replaces the whole back stack with the chosen tab.
 */
package br.com.aldetra.tv.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.ime
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.material3.NavigationDrawerItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusDirection
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController
import androidx.navigation.compose.currentBackStackEntryAsState
import br.com.aldetra.tv.MainActivity
import br.com.aldetra.tv.R
import br.com.aldetra.tv.ui.theme.AppColors

/**
 * These four tabs get their own slots in the bottom bar, in this order.
 */
private val primaryTabs = listOf(
    MobileTab("Início", "home", R.drawable.mobile_nav_home),
    MobileTab("TV", "live", R.drawable.mobile_nav_tv),
    MobileTab("Filmes", "movies", R.drawable.mobile_nav_movies),
    MobileTab("Séries", "series", R.drawable.mobile_nav_series),
)

/**
 * In the bottom bar these tabs are reachable only through the "Mais" sheet, while the side menu
 * lists them directly after the primary tabs.
 */
private val extraTabs = listOf(
    MobileTab("Favoritos", "favorites", R.drawable.mobile_nav_favorites),
    MobileTab("Buscar", "search", R.drawable.mobile_nav_search),
    MobileTab("Configurações", "settings", R.drawable.mobile_nav_settings),
)

private val allTabs = primaryTabs + extraTabs

/**
 * The match is on the exact route string, so a route with arguments such as "player/..." never
 * shows the menus. "guide" has no tab of its own but still keeps the menu visible.
 */
private val mainRoutes = (allTabs.map { it.route } + "guide").toSet()

@Composable
fun MobileNavigationScaffold(
    nav: NavHostController,
    content: @Composable (Modifier) -> Unit,
) {
    val backStack by nav.currentBackStackEntryAsState()
    // With no back-stack entry the route becomes "", which is not a main route, so no menu is
    // drawn.
    val route = backStack?.destination?.route.orEmpty()
    val usesMainNavigation = route in mainRoutes
    // The guide screen highlights the TV tab: "guide" is shown as if it were "live".
    val current = when (route) {
        "guide" -> "live"
        else -> route
    }
    // If the context is not a MainActivity, remote navigation counts as disabled and the
    // activation counter stays at 0.
    val activity = LocalContext.current as? MainActivity
    val remoteNavigationEnabled = activity?.remoteNavigationEnabled == true
    val remoteNavigationActivation = activity?.remoteNavigationActivation ?: 0
    // Only the currently selected menu item attaches this requester. When nothing attaches it, for
    // example while the bottom bar is hidden for the keyboard, the request can fail, and
    // runCatching keeps that failure from breaking the effect.
    val primaryTabFocus = remember { FocusRequester() }
    val focusManager = LocalFocusManager.current

    // The effect restarts only when the activation counter or the enabled flag changes. A route
    // change alone does not restart it, so route and usesMainNavigation are the values captured
    // when it last launched.
    LaunchedEffect(remoteNavigationActivation, remoteNavigationEnabled) {
        if (!remoteNavigationEnabled) return@LaunchedEffect
        // Let two frames pass so the target composables are laid out before focusing.
        repeat(2) { androidx.compose.runtime.withFrameNanos { } }
        // On main screens focus goes to the selected tab. On other screens it moves to the next
        // focusable element, except on the three player route families, where focus is left alone.
        if (usesMainNavigation) {
            runCatching { primaryTabFocus.requestFocus() }
        } else if (
            !route.startsWith("player/") &&
            !route.startsWith("vod-player/") &&
            !route.startsWith("episode-player/")
        ) {
            focusManager.moveFocus(FocusDirection.Next)
        }
    }

    BoxWithConstraints(modifier = Modifier.fillMaxSize()) {
        // Worked cases: 640x360 dp gives the side menu (at least 600 and wider than tall),
        // 800x1280 gives the side menu (at least 700), and 412x915 gives the bottom bar.
        val useLandscapeSideMenu = maxWidth >= 700.dp || (maxWidth >= 600.dp && maxWidth > maxHeight)
        if (usesMainNavigation && useLandscapeSideMenu) {
            Row(modifier = Modifier.fillMaxSize()) {
                MobileSideNavigation(
                    navController = nav,
                    current = current,
                    primaryTabFocus = primaryTabFocus,
                    remote = remoteNavigationEnabled,
                )
                // The weight gives the content all the width left after the 164 dp side menu.
                Box(modifier = Modifier.weight(1f).fillMaxHeight()) {
                    content(Modifier.fillMaxSize())
                }
            }
        } else {
            Column(modifier = Modifier.fillMaxSize()) {
                Box(modifier = Modifier.weight(1f).fillMaxWidth()) {
                    content(Modifier.fillMaxSize())
                }
                // A non-zero IME bottom inset means the keyboard is showing. The bar is then
                // dropped so the content gets the full height.
                val imeVisible = WindowInsets.ime.getBottom(LocalDensity.current) > 0
                if (usesMainNavigation && !imeVisible) {
                    MobileBottomNavigation(
                        navController = nav,
                        current = current,
                        primaryTabFocus = primaryTabFocus,
                        remote = remoteNavigationEnabled,
                    )
                }
            }
        }
    }
}

/**
 * Pops every destination up to the graph root without saving state, then opens the tab, so the
 * back stack holds only that tab. For example, home → movies → details followed by a tap on Séries
 * leaves just "series". With restoreState false each tab starts fresh.
 */
private fun navigateMain(navController: NavHostController, route: String) {
    // Tapping the tab that is already showing does nothing. On "guide" the route differs from
    // "live", so tapping TV still navigates.
    if (navController.currentDestination?.route == route) return
    navController.navigate(route) {
        popUpTo(navController.graph.id) { saveState = false }
        launchSingleTop = true
        restoreState = false
    }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun MobileBottomNavigation(
    navController: NavHostController,
    current: String,
    primaryTabFocus: FocusRequester,
    remote: Boolean,
) {
    // Controls whether the "Mais" sheet is shown. The state belongs to this bar, so it is lost
    // whenever the bar leaves composition.
    var showMore by remember { mutableStateOf(false) }
    val moreSheetFocus = remember { FocusRequester() }

    // Waits one frame after the sheet opens so its items are composed, then moves remote focus
    // into the sheet.
    LaunchedEffect(showMore, remote, current) {
        if (!showMore || !remote) return@LaunchedEffect
        androidx.compose.runtime.withFrameNanos { }
        runCatching { moreSheetFocus.requestFocus() }
    }

    NavigationBar(
        containerColor = AppColors.backgroundElevated,
        contentColor = AppColors.textPrimary,
        tonalElevation = 4.dp,
        windowInsets = WindowInsets(0, 0, 0, 0),
    ) {
        // Each tab's focused flag is remembered by its position in the loop. This works because
        // the tab list never changes.
        primaryTabs.forEach { tab ->
            var focused by remember { mutableStateOf(false) }
            val selected = current == tab.route
            NavigationBarItem(
                selected = selected,
                onClick = { navigateMain(navController, tab.route) },
                modifier = Modifier
                    .then(if (selected) Modifier.focusRequester(primaryTabFocus) else Modifier)
                    .onFocusChanged { focused = it.isFocused }
                    .border(
                        width = if (focused && remote) 2.dp else 0.dp,
                        color = if (focused && remote) AppColors.focus else Color.Transparent,
                        shape = RoundedCornerShape(12.dp),
                    ),
                icon = {
                    Icon(
                        painter = painterResource(tab.icon),
                        contentDescription = tab.label,
                        modifier = Modifier.size(23.dp),
                    )
                },
                label = {
                    Text(
                        text = tab.label,
                        maxLines = 1,
                    )
                },
                colors = mobileBarItemColors(),
                alwaysShowLabel = true,
            )
        }
        var moreFocused by remember { mutableStateOf(false) }
        // This is non-null when the current route is one of the extra tabs. Then "Mais" appears
        // selected and holds the shared requester, so on "favorites" the remote focus lands on
        // "Mais".
        val morePrimary = extraTabs.find { it.route == current }
        NavigationBarItem(
            selected = morePrimary != null,
            onClick = { showMore = true },
            modifier = Modifier
                .then(if (morePrimary?.route == current) Modifier.focusRequester(primaryTabFocus) else Modifier)
                .onFocusChanged { moreFocused = it.isFocused }
                .border(
                    width = if (moreFocused && remote) 2.dp else 0.dp,
                    color = if (moreFocused && remote) AppColors.focus else Color.Transparent,
                    shape = RoundedCornerShape(12.dp),
                ),
            icon = {
                Icon(
                    painter = painterResource(R.drawable.mobile_nav_more),
                    contentDescription = "Mais",
                    modifier = Modifier.size(23.dp),
                )
            },
            label = {
                Text(
                    text = "Mais",
                )
            },
            colors = mobileBarItemColors(),
            alwaysShowLabel = true,
        )
    }

    if (showMore) {
        ModalBottomSheet(
            onDismissRequest = { showMore = false },
            containerColor = AppColors.surface,
            contentColor = AppColors.textPrimary,
        ) {
            Text(
                text = "Mais opções",
                modifier = Modifier.padding(horizontal = 24.dp, vertical = 12.dp),
                style = MaterialTheme.typography.titleLarge,
            )
            // Picks which sheet item receives focus: the current route if it is an extra tab,
            // otherwise the first extra tab. From "home" focus goes to Favoritos, and from
            // "settings" it goes to Configurações.
            val sheetFocusTab = if (extraTabs.any { it.route == current }) current else extraTabs.first().route
            extraTabs.forEach { tab ->
                var focused by remember { mutableStateOf(false) }
                NavigationDrawerItem(
                    label = { Text(tab.label) },
                    selected = current == tab.route,
                    onClick = {
                        showMore = false
                        navigateMain(navController, tab.route)
                    },
                    icon = {
                        Icon(
                            painter = painterResource(tab.icon),
                            contentDescription = null,
                            modifier = Modifier.size(24.dp),
                        )
                    },
                    modifier = Modifier
                        .then(if (sheetFocusTab == tab.route) Modifier.focusRequester(moreSheetFocus) else Modifier)
                        .onFocusChanged { focused = it.isFocused }
                        .border(
                            width = if (focused && remote) 2.dp else 0.dp,
                            color = if (focused && remote) AppColors.focus else Color.Transparent,
                            shape = RoundedCornerShape(14.dp),
                        )
                        .padding(horizontal = 12.dp, vertical = 3.dp),
                )
            }
            Spacer(modifier = Modifier.height(18.dp))
        }
    }
}

@Composable
private fun MobileSideNavigation(
    navController: NavHostController,
    current: String,
    primaryTabFocus: FocusRequester,
    remote: Boolean,
) {
    // The menu has a fixed width and scrolls vertically. Seven rows of at least 52 dp, plus six 6
    // dp gaps and 24 dp of padding, need at least 424 dp, which is more than a 360 dp landscape
    // phone offers.
    Column(
        modifier = Modifier
            .width(164.dp)
            .fillMaxHeight()
            .background(AppColors.backgroundElevated)
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 8.dp, vertical = 12.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        // The side menu shows all seven tabs directly, so it has no "Mais" entry.
        allTabs.forEach { tab ->
            val selected = tab.route == current
            var focused by remember { mutableStateOf(false) }
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .then(if (selected) Modifier.focusRequester(primaryTabFocus) else Modifier)
                    .onFocusChanged { focused = it.isFocused }
                    .border(
                        width = if (focused && remote) 2.dp else 0.dp,
                        color = if (focused && remote) AppColors.focus else Color.Transparent,
                        shape = RoundedCornerShape(14.dp),
                    )
                    .background(
                        if (selected) AppColors.surfaceRaised else AppColors.backgroundElevated,
                        RoundedCornerShape(14.dp),
                    )
                    .clickable { navigateMain(navController, tab.route) }
                    .heightIn(min = 52.dp)
                    .padding(horizontal = 12.dp, vertical = 8.dp),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The icon has no content description because the label next to it already names
                // the tab.
                Icon(
                    painter = painterResource(tab.icon),
                    contentDescription = null,
                    modifier = Modifier.size(23.dp),
                    tint = if (selected) AppColors.primary else AppColors.textSecondary,
                )
                Text(
                    text = tab.label,
                    color = if (selected) AppColors.primary else AppColors.textPrimary,
                    fontWeight = if (selected) FontWeight.Bold else FontWeight.Medium,
                    maxLines = 1,
                    style = MaterialTheme.typography.labelMedium,
                )
            }
        }
    }
}

/**
 * Colour set shared by the four primary tabs and the "Mais" item, so selection looks the same on
 * all of them.
 */
@Composable
private fun mobileBarItemColors() = NavigationBarItemDefaults.colors(
    selectedIconColor = AppColors.primary,
    selectedTextColor = AppColors.primary,
    indicatorColor = AppColors.surfaceRaised,
    unselectedIconColor = AppColors.textSecondary,
    unselectedTextColor = AppColors.textSecondary,
)

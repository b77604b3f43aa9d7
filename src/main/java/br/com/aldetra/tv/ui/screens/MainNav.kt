package br.com.aldetra.tv.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import br.com.aldetra.tv.ui.components.FocusButton
import br.com.aldetra.tv.ui.components.MobileTab

// Top navigation row of the home and catalog screens.
@Composable
fun MainNav(nav: NavHostController, current: String, currentFocusRequester: FocusRequester? = null, onItemFocused: (() -> Unit)? = null) =
    MainNavRow(mainNavItems, current, nav, currentFocusRequester, onItemFocused)

// Label and route of each main destination, as the mobile navigation names them.
private val mainNavItems = listOf(
    "Início" to "home",
    "TV" to "live",
    "Filmes" to "movies",
    "Séries" to "series",
    "Favoritos" to "favorites",
    "Buscar" to "search",
    "Configurações" to "settings",
)

// Horizontal row of navigation entries.
@Composable
private fun MainNavRow(
    items: List<Pair<String, String>>,
    current: String,
    nav: NavHostController,
    currentFocusRequester: FocusRequester?,
    onItemFocused: (() -> Unit)?,
) {
    LazyRow(
        Modifier.fillMaxWidth().padding(10.dp, 6.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // An entry counts as selected only when its route equals current exactly.
        items(items.size) { index ->
            MainNavItemContent(items, current, nav, currentFocusRequester, onItemFocused)(this, index)
        }
    }
}

// The row of the other design, over the tabs of the mobile navigation. MainNav uses MainNavRow.
@Composable
private fun MainNavTabsRow(
    items: List<MobileTab>,
    current: String,
    nav: NavHostController,
    currentFocusRequester: FocusRequester?,
    onItemFocused: (() -> Unit)?,
) {
    LazyRow(Modifier.fillMaxWidth().padding(10.dp, 6.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // An entry counts as selected only when its route equals current exactly. The selected
        // entry gets a leading dot and the primary button style.
        items(items) { item ->
            MainNavItem(item, item.route == current, nav, currentFocusRequester, onItemFocused)
        }
    }
}

@Composable
private fun MainNavItem(
    item: MobileTab,
    selected: Boolean,
    nav: NavHostController,
    currentFocusRequester: FocusRequester?,
    onItemFocused: (() -> Unit)?,
) {
    FocusButton(
        if (selected) "● ${item.label}" else item.label,
        {
            // Going through Menu with saveState and restoreState keeps each destination's state
            // when the user switches entries. The back stack stays at Menu plus one destination,
            // and launchSingleTop stops a repeat press from stacking a second copy.
            nav.navigate(item.route) {
                launchSingleTop = true
                restoreState = true
                popUpTo(nav.graph.startDestinationId) { saveState = true }
            }
        },
        Modifier
            .then(currentFocusRequester?.let { Modifier.focusRequester(it) } ?: Modifier)
            .onFocusChanged { if (it.isFocused) onItemFocused?.invoke() },
        secondary = !selected,
    )
}

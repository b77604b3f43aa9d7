/*
 * Renders one navigation button from a label-and-route pair, marked selected when its route equals
 * the current route.
 */
package br.com.aldetra.tv.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.focus.FocusRequester
import androidx.navigation.NavHostController

import br.com.aldetra.tv.ui.components.FocusButton

class MainNavItemContent(
    private val items: List<Any?>,
    private val current: String?,
    private val nav: NavHostController,
    private val currentFocusRequester: FocusRequester?,
    private val onItemFocused: (() -> Unit)?,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // Each item must be a Pair of label string then route string, or the casts throw.
        val data = items[index] as Pair<*, *>
        val label = data.first as String
        val route = data.second as String
        // Clicking the current route does nothing, because NavigateIfChanged skips navigation when
        // the route equals current.
        val onClick = remember(route, current, nav) { NavigateIfChanged(route, current, nav) }
        // Only the current route's button receives the focus requester.
        FocusButton(
            label = label,
            onClick = onClick,
            selected = route == current,
            focusRequester = if (route == current) currentFocusRequester else null,
            onFocused = onItemFocused,
        )
    }
}

package br.com.aldetra.tv.ui.screens

import androidx.navigation.NavHostController

class NavigateIfChanged(
    private val route: String,
    private val current: String?,
    private val nav: NavHostController,
) : () -> Unit {
    // Only navigates when the target route is not the current one
    override fun invoke() {
        // Single-top still prevents a duplicate top entry if current is stale.
        if (route != current) nav.navigate(route, NavigateSingleTopOptions)
    }
}

/*
 * Sets launchSingleTop, so navigating to the destination already on top reuses it.
 */
package br.com.aldetra.tv.ui.screens

import androidx.navigation.NavOptionsBuilder

object NavigateSingleTopOptions : (NavOptionsBuilder) -> Unit {
    override fun invoke(builder: NavOptionsBuilder) {
        builder.launchSingleTop = true
    }
}

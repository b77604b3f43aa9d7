/*
 * Navigation callback that opens the player route for the captured channel and the current
 * category.
 */
package br.com.aldetra.tv.ui.screens

import androidx.compose.runtime.MutableState
import androidx.navigation.NavHostController

import br.com.aldetra.tv.database.CanonicalChannelEntity
import br.com.aldetra.tv.ui.Routes

internal class NavigateToPlayerAction(
    private val nav: NavHostController,
    private val channel: CanonicalChannelEntity,
    private val category: MutableState<String>
) : () -> Unit {
    override fun invoke() {
        // Reads category.value at call time, so a category changed after construction is still
        // used.
        nav.navigate(Routes.player(channel.id, category.value))
    }
}

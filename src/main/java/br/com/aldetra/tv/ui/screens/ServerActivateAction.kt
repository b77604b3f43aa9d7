/*
 * Click action that first activates the given server by id in the view model, then calls resetTo
 * on the controller with the "live" route.
 */
package br.com.aldetra.tv.ui.screens

import androidx.navigation.NavHostController
import br.com.aldetra.tv.database.ServerProfileEntity
import br.com.aldetra.tv.ui.AppViewModel
import br.com.aldetra.tv.ui.resetTo

internal class ServerActivateAction(
    private val vm: AppViewModel,
    private val server: ServerProfileEntity,
    private val nav: NavHostController,
) : () -> Unit {
    override fun invoke() {
        vm.activateServer(server.id)
        nav.resetTo("live")
    }
}

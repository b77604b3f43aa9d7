/*
 * Click handler that launches a coroutine in the given scope to set the server's region to the
 * given code.
 */
package br.com.aldetra.tv.ui.screens

import br.com.aldetra.tv.database.ServerProfileEntity
import br.com.aldetra.tv.ui.AppViewModel

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class ServerRegionLaunchAction(
    private val scope: CoroutineScope,
    private val vm: AppViewModel,
    private val server: ServerProfileEntity,
    private val code: String,
) : () -> Unit {
    override fun invoke() {
        // Returns immediately; the update's lifetime follows scope.
        scope.launch {
            vm.container.library.setServerRegion(server.id, code)
        }
    }
}

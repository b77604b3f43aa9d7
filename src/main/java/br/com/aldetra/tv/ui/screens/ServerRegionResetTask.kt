/*
 * Suspending task calling setServerRegion with null for the bound server; unlike
 * ServerRegionLaunchAction it launches nothing itself.
 */
package br.com.aldetra.tv.ui.screens

import br.com.aldetra.tv.database.ServerProfileEntity
import br.com.aldetra.tv.ui.AppViewModel

class ServerRegionResetTask(
    private val vm: AppViewModel,
    private val server: ServerProfileEntity,
) {
    suspend operator fun invoke() {
        vm.container.library.setServerRegion(server.id, null)
    }

}

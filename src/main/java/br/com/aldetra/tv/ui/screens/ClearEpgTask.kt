/*
 * Suspending task passing the bound server's id to the library's clearEpg; call it from a
 * coroutine.
 */
package br.com.aldetra.tv.ui.screens

import br.com.aldetra.tv.database.ServerProfileEntity
import br.com.aldetra.tv.ui.AppViewModel

class ClearEpgTask(
    private val vm: AppViewModel,
    private val server: ServerProfileEntity,
) {
    suspend operator fun invoke() {
        vm.container.library.clearEpg(server.id)
    }
}

/*
 * Click action that only stores the server as the pending delete candidate in the shared state; it
 * removes nothing itself.
 */
package br.com.aldetra.tv.ui.screens

import androidx.compose.runtime.MutableState
import br.com.aldetra.tv.database.ServerProfileEntity

internal class ServerDeleteAction(
    private val server: ServerProfileEntity,
    private val deleteCandidate: MutableState<ServerProfileEntity?>,
) : () -> Unit {
    override fun invoke() {
        deleteCandidate.value = server
    }
}

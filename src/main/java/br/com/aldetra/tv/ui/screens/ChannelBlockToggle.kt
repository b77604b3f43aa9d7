/*
 * A suspending callback flips a live channel's blocked state in the library and copies the result
 * into Compose state; it ignores its scope argument.
 */
package br.com.aldetra.tv.ui.screens

import androidx.compose.runtime.MutableState

import br.com.aldetra.tv.database.CanonicalChannelEntity
import br.com.aldetra.tv.ui.AppViewModel

import kotlinx.coroutines.CoroutineScope

/** Toggles the channel's blocked flag and stores the new state. */
internal class ChannelBlockToggle(
    private val vm: AppViewModel,
    private val playlistId: String,
    private val c: CanonicalChannelEntity,
    private val blocked: MutableState<Boolean>
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // The UI state takes the Boolean that toggleBlocked returns instead of negating its own
        // value.
        blocked.value = vm.container.library.toggleBlocked(playlistId, "LIVE", c.id)
    }
}

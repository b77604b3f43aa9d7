/*
 * Unmerges one canonical channel by passing its id to the library; the suspending call completes
 * before invoke returns, inside the caller's coroutine.
 */
package br.com.aldetra.tv.ui.screens

import br.com.aldetra.tv.database.CanonicalChannelEntity
import br.com.aldetra.tv.ui.AppViewModel

import kotlinx.coroutines.CoroutineScope

internal class ChannelUnmergeAction(
    private val vm: AppViewModel,
    private val c: CanonicalChannelEntity
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        vm.container.library.unmergeChannel(c.id)
    }
}

/*
 * A suspending callback flips whether a channel is a live favorite in the given playlist; the
 * scope argument is unused.
 */
package br.com.aldetra.tv.ui.screens

import br.com.aldetra.tv.core.FavoriteType
import br.com.aldetra.tv.database.CanonicalChannelEntity
import br.com.aldetra.tv.ui.AppViewModel

import kotlinx.coroutines.CoroutineScope

internal class ChannelFavoriteToggle(
    private val vm: AppViewModel,
    private val playlistId: String,
    private val c: CanonicalChannelEntity
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // Any result is discarded, and no UI state changes here.
        vm.container.library.toggleFavorite(playlistId, FavoriteType.LIVE, c.id)
    }
}

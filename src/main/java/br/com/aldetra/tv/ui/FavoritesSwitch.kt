/*
 * Sends the favorites stored under the given profile's id to the collector; with no profile it
 * sends a single empty list instead.
 */
package br.com.aldetra.tv.ui

import br.com.aldetra.tv.database.FavoriteEntity
import br.com.aldetra.tv.database.UserProfileEntity
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flowOf

private class FavoritesSwitch(private val model: AppViewModel) {
    suspend fun FlowCollector<List<FavoriteEntity>>.emitFavorites(profile: UserProfileEntity?) {
        emitAll(profile?.let { activeProfile -> model.repo.favorites(activeProfile.id) } ?: flowOf(emptyList()))
    }
}

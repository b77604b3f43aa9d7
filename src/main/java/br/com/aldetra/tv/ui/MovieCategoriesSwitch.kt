/*
 * Sends the movie categories stored under the active server's id to the collector; with no active
 * server it sends a single empty list instead.
 */
package br.com.aldetra.tv.ui

import br.com.aldetra.tv.database.VodCategoryEntity
import br.com.aldetra.tv.database.ServerProfileEntity
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flowOf

private class MovieCategoriesSwitch(private val model: AppViewModel) {
    suspend fun FlowCollector<List<VodCategoryEntity>>.emitMovieCategories(activeServer: ServerProfileEntity?) {
        emitAll(activeServer?.let { server -> model.repo.movieCategories(server.id) } ?: flowOf(emptyList()))
    }
}

/*
 * Sends the series categories stored under the active server's id to the collector; with no active
 * server it sends a single empty list instead.
 */
package br.com.aldetra.tv.ui

import br.com.aldetra.tv.database.SeriesCategoryEntity
import br.com.aldetra.tv.database.ServerProfileEntity
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flowOf

private class SeriesCategoriesSwitch(private val model: AppViewModel) {
    suspend fun FlowCollector<List<SeriesCategoryEntity>>.emitSeriesCategories(activeServer: ServerProfileEntity?) {
        emitAll(activeServer?.let { server -> model.repo.seriesCategories(server.id) } ?: flowOf(emptyList()))
    }
}

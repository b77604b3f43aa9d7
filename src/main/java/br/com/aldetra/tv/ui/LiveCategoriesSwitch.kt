/*
 * Sends the live categories stored under the active server's id to the collector; with no active
 * server it sends a single empty list instead.
 */
package br.com.aldetra.tv.ui

import br.com.aldetra.tv.database.RawLiveCategoryEntity
import br.com.aldetra.tv.database.ServerProfileEntity
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flowOf

private class LiveCategoriesSwitch(private val model: AppViewModel) {
    suspend fun FlowCollector<List<RawLiveCategoryEntity>>.emitLiveCategories(activeServer: ServerProfileEntity?) {
        emitAll(activeServer?.let { server -> model.repo.liveCategories(server.id) } ?: flowOf(emptyList()))
    }
}

package br.com.aldetra.tv.ui

import br.com.aldetra.tv.database.ServerProfileEntity
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.onStart

private class SeriesCatalogSwitch(private val model: AppViewModel) {
    // Without an active server only a loading state is emitted.
    suspend fun FlowCollector<CatalogUiState>.emitSeriesCatalog(key: Pair<ServerProfileEntity?, Boolean>) {
        val (activeServer, kidsMode) = key
        emitAll (
            if (activeServer == null) {
                flowOf(CatalogUiState(isLoading = true))
            } else {
                seriesCatalogFlow(activeServer, kidsMode)
            },
        )
    }

    fun seriesCatalogFlow(activeServer: ServerProfileEntity, kids: Boolean): Flow<CatalogUiState> =
        model.repo.series(activeServer.id)
            .let { seriesCatalogMapped(it, activeServer, kids) }
            .onStart { emit(seriesCatalogOnStart(activeServer)) }
}

package br.com.aldetra.tv.ui

import br.com.aldetra.tv.database.SeriesItemEntity
import br.com.aldetra.tv.database.ServerProfileEntity
import kotlinx.coroutines.flow.FlowCollector

// Emits an initial, not yet loaded, empty series catalog state for the server.
internal class SeriesCatalogOnStart(private val server: ServerProfileEntity) :
    suspend (FlowCollector<CatalogUiState<SeriesItemEntity>>) -> Unit {
    override suspend fun invoke(collector: FlowCollector<CatalogUiState<SeriesItemEntity>>) {
        collector.emit(CatalogUiState(server.id, false, emptyList()))
    }
}

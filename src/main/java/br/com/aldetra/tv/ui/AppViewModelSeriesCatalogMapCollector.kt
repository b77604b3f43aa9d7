package br.com.aldetra.tv.ui

import br.com.aldetra.tv.database.SeriesItemEntity
import br.com.aldetra.tv.database.ServerProfileEntity
import kotlinx.coroutines.flow.FlowCollector

// Wraps each emitted series list into a catalog state for the server.
internal class AppViewModelSeriesCatalogMapCollector<T>(
    private val downstream: FlowCollector<CatalogUiState<SeriesItemEntity>>,
    private val server: ServerProfileEntity,
    private val pending: Boolean
) : FlowCollector<T> {
    @Suppress("UNCHECKED_CAST")
    override suspend fun emit(value: T) {
        downstream.emit(CatalogUiState(server.id, !pending, value as List<SeriesItemEntity>))
    }
}

package br.com.aldetra.tv.ui

import br.com.aldetra.tv.database.ServerProfileEntity
import br.com.aldetra.tv.database.VodItemEntity
import kotlinx.coroutines.flow.FlowCollector

// Wraps each emitted movie list into a catalog state for the server.
internal class AppViewModelMovieCatalogMapCollector<T>(
    private val downstream: FlowCollector<CatalogUiState<VodItemEntity>>,
    private val server: ServerProfileEntity,
    private val pending: Boolean
) : FlowCollector<T> {
    @Suppress("UNCHECKED_CAST")
    override suspend fun emit(value: T) {
        downstream.emit(CatalogUiState(server.id, !pending, value as List<VodItemEntity>))
    }
}

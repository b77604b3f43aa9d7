package br.com.aldetra.tv.ui

import br.com.aldetra.tv.database.ServerProfileEntity
import br.com.aldetra.tv.database.VodItemEntity
import kotlinx.coroutines.flow.FlowCollector

// Emits an initial, not yet loaded, empty movie catalog state for the server.
internal class MovieCatalogOnStart(private val server: ServerProfileEntity) :
    suspend (FlowCollector<CatalogUiState<VodItemEntity>>) -> Unit {
    override suspend fun invoke(collector: FlowCollector<CatalogUiState<VodItemEntity>>) {
        collector.emit(CatalogUiState(server.id, false, emptyList()))
    }
}

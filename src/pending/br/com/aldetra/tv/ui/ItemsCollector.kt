package br.com.aldetra.tv.ui

import br.com.aldetra.tv.database.VodItemEntity
import kotlinx.coroutines.flow.FlowCollector

private class ItemsCollector(private val collector: FlowCollector<List<VodItemEntity>>) : FlowCollector<CatalogUiState> {
    override suspend fun emit(value: CatalogUiState) {
        collector.emit(value.items)
    }
}

/*
 * Adapts a collector of item lists so it can collect catalog states, passing on only each state's
 * items.
 */
package br.com.aldetra.tv.ui

import br.com.aldetra.tv.database.VodItemEntity
import kotlinx.coroutines.flow.FlowCollector

internal class ItemsCollector(private val collector: FlowCollector<List<VodItemEntity>>) : FlowCollector<CatalogUiState<VodItemEntity>> {
    override suspend fun emit(value: CatalogUiState<VodItemEntity>) {
        collector.emit(value.items)
    }
}

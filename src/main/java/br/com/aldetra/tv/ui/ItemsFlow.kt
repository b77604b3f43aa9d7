/*
 * Exposes a catalog-state flow as a flow of item lists by collecting it through ItemsCollector,
 * which keeps only each state's items.
 */
package br.com.aldetra.tv.ui

import br.com.aldetra.tv.database.VodItemEntity
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

private class ItemsFlow(private val flow: Flow<CatalogUiState<VodItemEntity>>) : Flow<List<VodItemEntity>> {
    override suspend fun collect(collector: FlowCollector<List<VodItemEntity>>) {
        flow.collect(ItemsCollector(collector))
    }
}

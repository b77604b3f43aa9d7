/*
 * Exposes just the item lists of a catalog state flow: collecting it collects the source and
 * forwards each state's items downstream, unchanged and in order.
 */
package br.com.aldetra.tv.ui

import br.com.aldetra.tv.database.SeriesItemEntity

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class SeriesItemsFlow(
    private val source: Flow<CatalogUiState<SeriesItemEntity>>
) : Flow<List<SeriesItemEntity>> {

    override suspend fun collect(collector: FlowCollector<List<SeriesItemEntity>>) {

        val mapped = object : FlowCollector<CatalogUiState<SeriesItemEntity>> {

            override suspend fun emit(value: CatalogUiState<SeriesItemEntity>) {
                collector.emit(value.items)
            }
        }

        // Each call to collect starts its own collection of source.
        source.collect(mapped)
    }
}

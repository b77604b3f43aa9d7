/*
 * Adapts an untyped upstream flow into series catalog UI states. Each collect restarts the
 * upstream and feeds every value to a mapping collector built with this server and pending flag.
 */
package br.com.aldetra.tv.ui

import br.com.aldetra.tv.database.SeriesItemEntity
import br.com.aldetra.tv.database.ServerProfileEntity
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class SeriesCatalogMapFlow(
    private val upstream: Flow<Any?>,
    private val server: ServerProfileEntity,
    private val pending: Boolean,
) : Flow<CatalogUiState<SeriesItemEntity>> {
    override suspend fun collect(collector: FlowCollector<CatalogUiState<SeriesItemEntity>>) {
        upstream.collect(AppViewModelSeriesCatalogMapCollector(collector, server, pending))
    }
}

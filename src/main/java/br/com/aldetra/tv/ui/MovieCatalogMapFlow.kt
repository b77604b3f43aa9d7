/*
 * Adapts a flow of movie lists into a flow of catalog states. Collecting it collects the upstream
 * once, and each emitted list reaches the caller tagged with the server id.
 */
package br.com.aldetra.tv.ui

import br.com.aldetra.tv.database.ServerProfileEntity
import br.com.aldetra.tv.database.VodItemEntity
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

// Maps the upstream movie lists to catalog states for the server.
internal class MovieCatalogMapFlow(
    private val upstream: Flow<List<VodItemEntity>>,
    private val server: ServerProfileEntity,
    private val pending: Boolean
) : Flow<CatalogUiState<VodItemEntity>> {
    override suspend fun collect(collector: FlowCollector<CatalogUiState<VodItemEntity>>) {
        // The server and pending values are fixed at construction, so every list gets the same
        // flag (!pending): pending true gives false.
        upstream.collect(AppViewModelMovieCatalogMapCollector(collector, server, pending))
    }
}

/*
 * Picks the series catalog stream for a server and pending-flag pair. With no server it sends one
 * default state. Otherwise it maps the server's series through SeriesCatalogMapFlow with the flag,
 * with SeriesCatalogOnStart run first.
 */
package br.com.aldetra.tv.ui

import br.com.aldetra.tv.database.SeriesItemEntity
import br.com.aldetra.tv.database.ServerProfileEntity
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.onStart

private class SeriesCatalogSwitch(private val model: AppViewModel) {
    // Without an active server only a loading state is emitted.
    suspend fun FlowCollector<CatalogUiState<SeriesItemEntity>>.emitSeriesCatalog(key: Pair<ServerProfileEntity?, Boolean>) {
        // The pair's first value is the server and its second the pending flag.
        val (activeServer, pending) = key
        emitAll (
            if (activeServer == null) {
                flowOf(CatalogUiState())
            } else {
                seriesCatalogFlow(activeServer, pending)
            },
        )
    }

    /**
     * onStart runs its action before the repository flow is collected, so anything it emits comes
     * ahead of the first mapped state.
     */
    fun seriesCatalogFlow(activeServer: ServerProfileEntity, pending: Boolean): Flow<CatalogUiState<SeriesItemEntity>> =
        model.repo.series(activeServer.id)
            .let { SeriesCatalogMapFlow(it, activeServer, pending) }
            .onStart(SeriesCatalogOnStart(activeServer))
}

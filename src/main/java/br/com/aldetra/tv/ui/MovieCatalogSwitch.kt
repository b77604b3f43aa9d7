/*
 * Picks the movie catalog stream for a server and pending-flag pair. With no server it sends one
 * default state. Otherwise it maps the server's movies through MovieCatalogMapFlow with the flag,
 * with MovieCatalogOnStart run first.
 */
package br.com.aldetra.tv.ui

import br.com.aldetra.tv.database.ServerProfileEntity
import br.com.aldetra.tv.database.VodItemEntity
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.onStart

private class MovieCatalogSwitch(private val model: AppViewModel) {
    // Without an active server only a loading state is emitted.
    suspend fun FlowCollector<CatalogUiState<VodItemEntity>>.emitMovieCatalog(key: Pair<ServerProfileEntity?, Boolean>) {
        // The pair's first value is the server and its second the pending flag.
        val (activeServer, pending) = key
        emitAll (
            if (activeServer == null) {
                flowOf(CatalogUiState())
            } else {
                movieCatalogFlow(activeServer, pending)
            },
        )
    }

    /**
     * onStart runs its action before the repository flow is collected, so anything it emits comes
     * ahead of the first mapped state.
     */
    fun movieCatalogFlow(activeServer: ServerProfileEntity, pending: Boolean): Flow<CatalogUiState<VodItemEntity>> =
        model.repo.movies(activeServer.id)
            .let { MovieCatalogMapFlow(it, activeServer, pending) }
            .onStart(MovieCatalogOnStart(activeServer))
}

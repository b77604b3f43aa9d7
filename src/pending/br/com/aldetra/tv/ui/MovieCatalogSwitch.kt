package br.com.aldetra.tv.ui

import br.com.aldetra.tv.database.ServerProfileEntity
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.onStart

private class MovieCatalogSwitch(private val model: AppViewModel) {
    // Without an active server only a loading state is emitted.
    suspend fun FlowCollector<CatalogUiState>.emitMovieCatalog(key: Pair<ServerProfileEntity?, Boolean>) {
        val (activeServer, kidsMode) = key
        emitAll (
            if (activeServer == null) {
                flowOf(CatalogUiState(isLoading = true))
            } else {
                movieCatalogFlow(activeServer, kidsMode)
            },
        )
    }

    fun movieCatalogFlow(activeServer: ServerProfileEntity, kids: Boolean): Flow<CatalogUiState> =
        model.repo.movies(activeServer.id)
            .let { movieCatalogMapped(it, activeServer, kids) }
            .onStart { emit(movieCatalogOnStart(activeServer)) }
}

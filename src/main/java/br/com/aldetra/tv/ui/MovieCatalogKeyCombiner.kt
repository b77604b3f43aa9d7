package br.com.aldetra.tv.ui

import br.com.aldetra.tv.database.ServerProfileEntity

// Pairs the selected server with whether its id is among the pending server ids.
internal class MovieCatalogKeyCombiner :
    suspend (ServerProfileEntity?, Set<String>) -> Pair<ServerProfileEntity?, Boolean> {
    override suspend fun invoke(server: ServerProfileEntity?, pendingServerIds: Set<String>): Pair<ServerProfileEntity?, Boolean> {
        val pending = server?.id?.let { pendingServerIds.contains(it) } == true
        return server to pending
    }
}

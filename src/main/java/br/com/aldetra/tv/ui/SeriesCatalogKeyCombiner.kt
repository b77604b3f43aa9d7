package br.com.aldetra.tv.ui

import br.com.aldetra.tv.database.ServerProfileEntity

// Pairs the selected server with whether its id is among the pending server ids.
internal class SeriesCatalogKeyCombiner :
    suspend (ServerProfileEntity?, Set<String>) -> Pair<ServerProfileEntity?, Boolean> {
    override suspend fun invoke(entity: ServerProfileEntity?, pendingServerIds: Set<String>): Pair<ServerProfileEntity?, Boolean> {
        val server = entity
        val pending = server?.id?.let { pendingServerIds.contains(it) } == true
        return server to pending
    }
}

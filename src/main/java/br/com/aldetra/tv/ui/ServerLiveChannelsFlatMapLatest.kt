/*
 * Forwards the repository's live channels for a server id to the collector. A null server yields a
 * single empty list and then completes.
 */
package br.com.aldetra.tv.ui

import br.com.aldetra.tv.database.ServerProfileEntity
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flowOf

class ServerLiveChannelsFlatMapLatest(private val model: AppViewModel) {
    suspend operator fun invoke(collector: FlowCollector<Any?>, entity: ServerProfileEntity?) {
        val flow = entity?.let { model.repo.liveChannels(it.id) } ?: flowOf(emptyList())
        collector.emitAll(flow)
    }
}

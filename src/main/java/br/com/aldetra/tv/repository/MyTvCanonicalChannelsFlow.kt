/*
 * Adapts a flow of MyTv channel lists into a flow of canonical channel lists by routing the
 * source's emissions through a MyTvChannelsCollector.
 */
package br.com.aldetra.tv.repository

import br.com.aldetra.tv.database.CanonicalChannelEntity
import br.com.aldetra.tv.database.MyTvChannelEntity

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class MyTvCanonicalChannelsFlow(
    private val source: Flow<List<MyTvChannelEntity>>,
    private val repository: LibraryRepository,
) : Flow<List<CanonicalChannelEntity>> {

    override suspend fun collect(collector: FlowCollector<List<CanonicalChannelEntity>>) {
        // Every collect call starts a new collection of the source, giving the
        // MyTvChannelsCollector both the downstream collector and the repository.
        source.collect(MyTvChannelsCollector(collector, repository))
    }
}

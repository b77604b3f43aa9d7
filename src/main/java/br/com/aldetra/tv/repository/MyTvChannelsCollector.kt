/*
 * Wraps a downstream collector so that each emitted list of MyTvChannelEntity arrives there as a
 * list of CanonicalChannelEntity.
 */
package br.com.aldetra.tv.repository

import br.com.aldetra.tv.database.CanonicalChannelEntity
import br.com.aldetra.tv.database.MyTvChannelEntity

import kotlinx.coroutines.flow.FlowCollector

class MyTvChannelsCollector(
    private val collector: FlowCollector<List<CanonicalChannelEntity>>,
    private val repository: LibraryRepository,
) : FlowCollector<List<MyTvChannelEntity>> {

    override suspend fun emit(value: List<MyTvChannelEntity>) {
        // with(repository) brings the repository's member extension asCanonical into scope; the
        // list is mapped element by element, keeping order.
        collector.emit(value.map { my -> with(repository) { my.asCanonical() } })
    }
}

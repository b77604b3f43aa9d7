/*
 * Maps a pair of user and server profiles to the repository's stream of source logical id strings.
 * It is written as a suspend function of a collector and the input, for use with flow transforms.
 */
package br.com.aldetra.tv.ui

import br.com.aldetra.tv.database.ServerProfileEntity
import br.com.aldetra.tv.database.UserProfileEntity
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flowOf

class MyTvSourceLogicalIdsFlatMapLatest(
    private val model: AppViewModel
) : suspend (FlowCollector<List<String>>, Pair<UserProfileEntity?, ServerProfileEntity?>) -> Unit {

    override suspend fun invoke(
        collector: FlowCollector<List<String>>,
        pair: Pair<UserProfileEntity?, ServerProfileEntity?>
    ) {
        val (profile, server) = pair
        // Null on either side gives one empty list rather than a repository query.
        val flow = if (profile != null && server != null) {
            model.repo.myTvSourceLogicalIds(profile.id, server.id)
        } else {
            flowOf(emptyList())
        }
        collector.emitAll(flow)
    }
}

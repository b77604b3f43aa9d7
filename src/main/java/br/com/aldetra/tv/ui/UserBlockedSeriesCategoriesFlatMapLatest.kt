/*
 * Maps the current user profile to the repository's stream of blocked item ids of kind
 * SERIES_CATEGORY and forwards them into the collector.
 */
package br.com.aldetra.tv.ui

import br.com.aldetra.tv.database.UserProfileEntity
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flowOf

class UserBlockedSeriesCategoriesFlatMapLatest(
    private val model: AppViewModel
) : suspend (FlowCollector<List<String>>, UserProfileEntity?) -> Unit {

    override suspend fun invoke(
        collector: FlowCollector<List<String>>,
        entity: UserProfileEntity?
    ) {
        // The kind string must match the value used when the blocked items were stored.
        val flow = entity?.let { model.repo.blockedItemIds(it.id, "SERIES_CATEGORY") } ?: flowOf(emptyList())
        collector.emitAll(flow)
    }
}

/*
 * Streams a user's customizations from the live DAO into the collector by profile id. With no
 * profile, it emits one empty list and completes.
 */
package br.com.aldetra.tv.ui

import br.com.aldetra.tv.database.UserProfileEntity
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flowOf

class UserCustomizationsFlatMapLatest(private val model: AppViewModel) {
    suspend operator fun invoke(collector: FlowCollector<Any?>, entity: UserProfileEntity?) {
        val flow = entity?.let { model.container.database.liveDao().customizations(it.id) } ?: flowOf(emptyList())
        collector.emitAll(flow)
    }
}

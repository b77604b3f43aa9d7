/*
 * Writes each settings value a flow emits into a produceState scope, so that state always holds
 * the most recent value.
 */
package br.com.aldetra.tv.ui

import androidx.compose.runtime.ProduceStateScope

import br.com.aldetra.tv.repository.TechnicalSettings

import kotlinx.coroutines.flow.FlowCollector

internal class TechnicalSettingsStateCollector(
    private val scope: ProduceStateScope<TechnicalSettings?>
) : FlowCollector<TechnicalSettings> {

    override suspend fun emit(value: TechnicalSettings) {
        scope.value = value
    }
}

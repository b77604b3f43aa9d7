/*
 * Lowers one variant's manual priority by a fixed step of 10 and saves it through the library.
 */
package br.com.aldetra.tv.ui.screens

import br.com.aldetra.tv.database.ChannelVariantEntity
import br.com.aldetra.tv.ui.AppViewModel

import kotlinx.coroutines.CoroutineScope

/** Reduz a prioridade manual da variação em 10. */
internal class VariantPriorityDecrease(
    private val vm: AppViewModel,
    private val v: ChannelVariantEntity
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // No floor is applied here: 5 becomes -5.
        vm.container.library.updateVariant(v.copy(manualPriority = v.manualPriority - 10))
    }
}

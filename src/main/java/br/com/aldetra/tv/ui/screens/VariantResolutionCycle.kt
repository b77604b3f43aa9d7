/*
 * Suspending action that advances one captured variant's resolution class and saves the copy
 * through the library; the coroutine scope argument is ignored.
 */
package br.com.aldetra.tv.ui.screens

import br.com.aldetra.tv.core.ResolutionClass
import br.com.aldetra.tv.database.ChannelVariantEntity
import br.com.aldetra.tv.ui.AppViewModel
import kotlinx.coroutines.CoroutineScope

// Moves the variant to the next resolution class, wrapping around; unparsable values count as UNKNOWN.
internal class VariantResolutionCycle(
  private val vm: AppViewModel,
  private val v: ChannelVariantEntity
) : suspend (CoroutineScope) -> Unit {
  override suspend operator fun invoke(scope: CoroutineScope) {
    val values = ResolutionClass.entries
    val current: ResolutionClass = runCatching { ResolutionClass.valueOf(v.resolutionClass) }.getOrDefault(ResolutionClass.UNKNOWN)
    // Modulo wraps the last entry to the first: with three entries, index 2 goes to (2+1)%3 = 0.
    val next = values[(values.indexOf(current) + 1) % values.size]
    vm.container.library.updateVariant(v.copy(resolutionClass = next.name))
  }
}

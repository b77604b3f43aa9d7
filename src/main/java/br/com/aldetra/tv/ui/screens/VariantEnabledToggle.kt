/*
 * Suspending action over one captured variant; the coroutine scope argument is ignored.
 */
package br.com.aldetra.tv.ui.screens

import br.com.aldetra.tv.database.ChannelVariantEntity
import br.com.aldetra.tv.ui.AppViewModel
import kotlinx.coroutines.CoroutineScope

// Toggles whether the variant is enabled.
internal class VariantEnabledToggle(
  private val vm: AppViewModel,
  private val v: ChannelVariantEntity
) : suspend (CoroutineScope) -> Unit {
  override suspend operator fun invoke(scope: CoroutineScope) {
    // Invoking twice writes the same flipped value both times, since v is never refreshed.
    vm.container.library.updateVariant(v.copy(isEnabled = !v.isEnabled))
  }
}

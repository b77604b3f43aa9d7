/*
 * Flips one variant's backup flag and saves the copy through the library.
 */
package br.com.aldetra.tv.ui.screens

import br.com.aldetra.tv.database.ChannelVariantEntity
import br.com.aldetra.tv.ui.AppViewModel

import kotlinx.coroutines.CoroutineScope

internal class VariantBackupToggle(
    private val vm: AppViewModel,
    private val v: ChannelVariantEntity
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // Negates the captured snapshot, so invoking twice writes the same value.
        vm.container.library.updateVariant(v.copy(isBackup = !v.isBackup))
    }
}

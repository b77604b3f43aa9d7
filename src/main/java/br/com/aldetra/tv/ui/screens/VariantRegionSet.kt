/*
 * Replaces one variant's region with the given code and saves the copy through the library.
 */
package br.com.aldetra.tv.ui.screens

import br.com.aldetra.tv.database.ChannelVariantEntity
import br.com.aldetra.tv.ui.AppViewModel

import kotlinx.coroutines.CoroutineScope

/** Persiste a região da variação. */
internal class VariantRegionSet(
    private val vm: AppViewModel,
    private val v: ChannelVariantEntity,
    private val code: String
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // The code is stored exactly as passed; no check or normalization happens here.
        vm.container.library.updateVariant(v.copy(region = code))
    }
}

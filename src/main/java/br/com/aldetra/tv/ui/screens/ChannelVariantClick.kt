/*
 * Click handler that passes its variant's id to the onVariant callback.
 */
package br.com.aldetra.tv.ui.screens

import br.com.aldetra.tv.database.ChannelVariantEntity

internal class ChannelVariantClick(
    private val onVariant: (Long) -> Unit,
    private val variant: ChannelVariantEntity,
) : () -> Unit {
    override fun invoke() {
        onVariant.invoke(variant.id)
    }
}

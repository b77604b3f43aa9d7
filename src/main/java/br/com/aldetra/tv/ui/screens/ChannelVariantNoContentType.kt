package br.com.aldetra.tv.ui.screens

import br.com.aldetra.tv.database.ChannelVariantEntity

// Default content type for variant items: none.
object ChannelVariantNoContentType : (ChannelVariantEntity) -> Nothing? {
    override fun invoke(item: ChannelVariantEntity): Nothing? = null
}

package br.com.aldetra.tv.ui.screens

// Default content type for region items: none.
object ChannelRegionNoContentType : (String) -> Nothing? {
    override fun invoke(item: String): Nothing? = null
}

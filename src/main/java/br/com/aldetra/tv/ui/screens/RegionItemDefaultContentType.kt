package br.com.aldetra.tv.ui.screens

// Default content type of the region list: every item has a null type.
internal object RegionItemDefaultContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}

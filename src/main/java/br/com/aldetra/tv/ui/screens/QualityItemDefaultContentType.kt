package br.com.aldetra.tv.ui.screens

// Default content type of the quality list: every item has a null type.
internal object QualityItemDefaultContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}

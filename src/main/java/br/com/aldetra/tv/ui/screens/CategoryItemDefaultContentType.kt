package br.com.aldetra.tv.ui.screens

// Default content type of the category list: every item has a null type.
internal object CategoryItemDefaultContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}

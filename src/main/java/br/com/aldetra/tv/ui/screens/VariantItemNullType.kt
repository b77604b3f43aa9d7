package br.com.aldetra.tv.ui.screens

/** Default content type for list items: none. */
object VariantItemNullType : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}

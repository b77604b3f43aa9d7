package br.com.aldetra.tv.ui.screens

/** Default content-type provider for the lists in [LiveScreen]: no item has a content type. */
internal object LiveItemNoContentType : (Any?) -> Nothing? {
    /**
     * Returning null for every item puts all rows in the same content type.
     */
    override fun invoke(item: Any?): Nothing? = null
}

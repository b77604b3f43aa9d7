package br.com.aldetra.tv.ui.screens

/** Default content-type provider for the category drawer: no item has a content type. */
internal class PlayerCategoryItemContentType(
    private val items: List<PlayerCategoryOption>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // This only checks bounds; the option is discarded and null returned.
        items[index]
        return null
    }
}

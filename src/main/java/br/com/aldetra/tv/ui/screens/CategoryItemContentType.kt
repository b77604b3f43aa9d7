package br.com.aldetra.tv.ui.screens

// Maps a list index to the content type of the category at that index.
internal class CategoryItemContentType<T>(
    private val contentType: (T) -> Any?,
    private val items: List<T>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}

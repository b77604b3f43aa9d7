package br.com.aldetra.tv.ui.screens

// Maps a list index to the content type of the quality option at that index.
internal class QualityItemContentType<T>(
    private val contentType: (T) -> Any?,
    private val items: List<T>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}

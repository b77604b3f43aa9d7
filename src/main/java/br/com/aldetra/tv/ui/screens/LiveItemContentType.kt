package br.com.aldetra.tv.ui.screens

/** Maps a list index to the content type of the item at that index. */
internal class LiveItemContentType<T : Any>(
    private val contentType: (T) -> Any?,
    private val items: List<T>,
) : (Int) -> Any? {
    /**
     * The index must refer to the same list that the lazy list renders.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}

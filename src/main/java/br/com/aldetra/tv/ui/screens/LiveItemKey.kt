package br.com.aldetra.tv.ui.screens

/** Maps a list index to the key of the item at that index. */
internal class LiveItemKey<T>(
    private val key: (T) -> Any,
    private val items: List<T>,
) : (Int) -> Any {
    /**
     * An out-of-range index throws; the key comes from the item itself.
     */
    override fun invoke(index: Int): Any = key(items[index])
}

package br.com.aldetra.tv.ui.screens

// Maps a list index to the key of the category at that index.
internal class CategoryItemKey<T>(
    private val key: (T) -> Any,
    private val items: List<T>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}

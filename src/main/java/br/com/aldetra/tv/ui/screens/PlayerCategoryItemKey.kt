package br.com.aldetra.tv.ui.screens

/** Maps a list index to the key of the category option at that index. */
internal class PlayerCategoryItemKey(
    private val key: (Int, PlayerCategoryOption) -> Any,
    private val items: List<PlayerCategoryOption>,
) : (Int) -> Any {
    /**
     * The key function gets the index and option; an out-of-range index throws.
     */
    override fun invoke(index: Int): Any = key(index, items[index])
}

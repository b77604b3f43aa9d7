package br.com.aldetra.tv.ui.screens

private class ItemKeyLookup(
    private val key: (Any) -> Any,
    private val items: List<Any>
) : (Int) -> Any {
    /**
     * Maps a position to its item's key; the index must be within items.
     */
    override fun invoke(index: Int) = key(items[index])
}

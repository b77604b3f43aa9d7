/*
 * Maps a lazy-list index to an item key by applying key to the item at that index; out-of-range
 * indexes throw.
 */
package br.com.aldetra.tv.ui.screens

@Suppress("KotlinFunctionalInterfaceSam")
class QualityKey(
    private val key: (Any) -> Any,
    private val items: List<Any>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}

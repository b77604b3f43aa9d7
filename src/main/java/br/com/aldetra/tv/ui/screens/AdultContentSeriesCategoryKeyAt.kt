/*
 * Turns an item key function into an index-based key lookup over items.
 */
package br.com.aldetra.tv.ui.screens

class AdultContentSeriesCategoryKeyAt(private val key: Function1<Any?, Any?>, private val items: List<Any?>) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? {
        return key(items[index])
    }
}

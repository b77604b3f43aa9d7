package br.com.aldetra.tv.ui.screens

/**
 * Index-to-key mapping; an out-of-range index throws.
 */
class AdultContentCustomCategoryKeyAt(private val key: Function1<Any?, Any?>, private val items: List<Any?>) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? {
        return key(items[index])
    }
}

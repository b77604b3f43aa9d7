/*
 * Turns a per-item key function into a lookup by index over items; a non-Number index throws
 * ClassCastException.
 */
package br.com.aldetra.tv.ui.screens

private class GuideItemKeyAt(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Any?) -> Any? {
    override fun invoke(index: Any?): Any? {
        return invoke((index as Number).toInt())
    }

    operator fun invoke(index: Int): Any? =
        key(items[index])
}

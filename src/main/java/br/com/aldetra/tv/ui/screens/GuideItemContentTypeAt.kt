/*
 * Turns a per-item content-type function into a lookup by index over items, accepting any Number
 * index.
 */
package br.com.aldetra.tv.ui.screens

internal class GuideItemContentTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Any?) -> Any? {
    override fun invoke(index: Any?): Any? {
        return invoke((index as Number).toInt())
    }

    operator fun invoke(index: Int): Any? =
        contentType(items[index])

}

/*
 * Adapts a per-item contentType function to an index-based one by applying it to items[index].
 */
package br.com.aldetra.tv.ui.screens

class ItemContentTypeLookup(
    private val contentType: (Any) -> Any?,
    private val items: List<Any>,
) : (Int) -> Any? {
  override fun invoke(index: Int): Any? = contentType(items[index])
}

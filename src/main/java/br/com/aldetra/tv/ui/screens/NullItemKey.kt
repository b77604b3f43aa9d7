/*
 * A per-item function that ignores its argument and returns null for every item, matching
 * ItemContentTypeLookup's contentType shape.
 */
package br.com.aldetra.tv.ui.screens

object NullItemKey : (Any) -> Any? {
  override fun invoke(item: Any): Any? = null
}

package br.com.aldetra.tv.ui.screens

/** Content type of a list item in the categories screen: the content type selector applied to the item at the index. */
class CategoriesContentType(private val contentType: Function1<Any?, Any?>, private val items: List<*>) : Function1<Int, Any?> {
  /**
   * An index outside items throws IndexOutOfBoundsException; the selector may receive null items.
   */
  override fun invoke(index: Int): Any? = contentType(items[index])
}

package br.com.aldetra.tv.ui.screens

/** Key of a list item in the profiles screen: the key selector applied to the item at the index. */
class ProfilesKey(private val key: Function1<Any?, Any?>, private val items: List<*>) : Function1<Int, Any?> {
  /**
   * An index outside items throws IndexOutOfBoundsException; the selector may receive null items.
   */
  override fun invoke(index: Int): Any? = key(items[index])
}

package br.com.aldetra.tv.ui.screens

/** Returns null for any list item of the categories screen. */
object CategoriesNoKey : (Any?) -> Nothing? {
  /**
   * Ignores its argument and always returns null, for every item.
   */
  override fun invoke(id: Any?): Nothing? = null
}

package br.com.aldetra.tv.ui.screens

/** Returns null for any list item of the profiles screen. */
object ProfilesNoKey : (Any?) -> Nothing? {
  /**
   * Ignores its argument and always returns null, for every item.
   */
  override fun invoke(item: Any?): Nothing? = null
}

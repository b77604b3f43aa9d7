package br.com.aldetra.tv.ui.screens

// Maps a list index to the key of the item at that index.
class MergeCandidateKey(
  private val key: (Any?) -> Any,
  private val items: List<*>
) : (Int) -> Any {
  override operator fun invoke(index: Int): Any {
    return key(items[index])
  }
}

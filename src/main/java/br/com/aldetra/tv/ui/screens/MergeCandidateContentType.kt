package br.com.aldetra.tv.ui.screens

// Maps a list index to the content type of the item at that index.
class MergeCandidateContentType(
  private val contentType: (Any?) -> Any?,
  private val items: List<*>
) : (Int) -> Any? {
  override operator fun invoke(index: Int): Any? {
    return contentType(items[index])
  }
}

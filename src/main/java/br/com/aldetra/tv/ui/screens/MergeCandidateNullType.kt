package br.com.aldetra.tv.ui.screens

// Default content type of the merge candidate list: every item has none.
object MergeCandidateNullType : (Any?) -> Any? {
  override operator fun invoke(item: Any?): Any? = null
}

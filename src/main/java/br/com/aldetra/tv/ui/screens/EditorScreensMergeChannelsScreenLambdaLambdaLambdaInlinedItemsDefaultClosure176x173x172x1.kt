package br.com.aldetra.tv.ui.screens

// Default content type of the merge candidate list: every item has none.
object EditorScreensMergeChannelsScreenLambdaLambdaLambdaInlinedItemsDefaultClosure176x173x172x1 : (Any?) -> Any? {
  override operator fun invoke(item: Any?): Any? = null
}

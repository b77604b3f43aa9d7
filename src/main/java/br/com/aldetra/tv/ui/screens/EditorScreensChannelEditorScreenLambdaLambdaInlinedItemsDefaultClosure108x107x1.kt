package br.com.aldetra.tv.ui.screens

/** Default content type for list items: none. */
object EditorScreensChannelEditorScreenLambdaLambdaInlinedItemsDefaultClosure108x107x1 : (Any?) -> Any? {
    override fun invoke(p1: Any?): Any? = null
}

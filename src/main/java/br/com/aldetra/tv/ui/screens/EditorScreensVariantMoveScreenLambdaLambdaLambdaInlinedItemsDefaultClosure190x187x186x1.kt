package br.com.aldetra.tv.ui.screens

object EditorScreensVariantMoveScreenLambdaLambdaLambdaInlinedItemsDefaultClosure190x187x186x1 : (Any?) -> Nothing? {
    override fun invoke(it: Any?): Nothing? = null
}

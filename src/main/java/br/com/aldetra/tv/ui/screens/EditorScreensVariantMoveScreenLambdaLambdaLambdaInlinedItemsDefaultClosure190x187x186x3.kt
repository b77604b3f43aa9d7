package br.com.aldetra.tv.ui.screens

class EditorScreensVariantMoveScreenLambdaLambdaLambdaInlinedItemsDefaultClosure190x187x186x3(
    private val contentType: (item: Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {

    override fun invoke(p1: Int): Any? {
        return contentType(items[p1])
    }

}

package br.com.aldetra.tv.ui.screens

/** Resolve a chave do item na posição informada. */
class EditorScreensVariantMoveScreenLambdaLambdaLambdaInlinedItemsDefaultClosure190x187x186x2(
    private val key: (Any?) -> Any,
    private val items: List<Any?>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}

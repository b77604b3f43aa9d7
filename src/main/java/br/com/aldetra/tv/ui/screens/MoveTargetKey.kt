package br.com.aldetra.tv.ui.screens

/** Resolve a chave do item na posição informada. */
class MoveTargetKey(
    private val key: (Any?) -> Any,
    private val items: List<Any?>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}

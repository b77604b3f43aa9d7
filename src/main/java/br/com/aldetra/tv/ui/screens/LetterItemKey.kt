/*
 * Looks up a letter's key by index through the given key function.
 */
package br.com.aldetra.tv.ui.screens

private class LetterItemKey(
    private val key: (String) -> Any,
    private val items: List<String>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}

/*
 * A key function for letter strings that yields null for every input.
 */
package br.com.aldetra.tv.ui.screens

private object LetterKeyDefault : (String) -> Any? {
    override fun invoke(item: String): Any? = null
}

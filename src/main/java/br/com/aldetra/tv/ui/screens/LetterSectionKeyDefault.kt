/*
 * A key function for letter sections that yields null for every input.
 */
package br.com.aldetra.tv.ui.screens

private object LetterSectionKeyDefault : (String) -> Any? {
    override fun invoke(item: String): Any? = null
}

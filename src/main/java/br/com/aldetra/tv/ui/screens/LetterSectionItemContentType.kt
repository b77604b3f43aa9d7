/*
 * Looks up a letter section's content type by index through the given function.
 */
package br.com.aldetra.tv.ui.screens

private class LetterSectionItemContentType(
    private val contentType: (String) -> Any?,
    private val items: List<String>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}

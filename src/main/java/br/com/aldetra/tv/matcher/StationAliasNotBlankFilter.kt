/*
 * Predicate that keeps a string only if it contains a non-whitespace character.
 */
package br.com.aldetra.tv.matcher

internal object StationAliasNotBlankFilter : (String) -> Boolean {
    override fun invoke(value: String): Boolean {
        return value.isNotBlank()
    }
}

/*
 * Predicate that is true only when the string has non-whitespace content.
 */
package br.com.aldetra.tv.matcher

internal object RuleProtectedAliasNotBlankFilter : (String) -> Boolean {
  override fun invoke(alias: String): Boolean {
    return alias.isNotBlank()
  }
}

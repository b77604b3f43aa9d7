/*
 * Predicate rejecting empty and whitespace-only strings, accepting every other string.
 */
package br.com.aldetra.tv.matcher

internal object RuleKeywordNotBlankFilter : (String) -> Boolean {
  override fun invoke(alias: String): Boolean {
    return alias.isNotBlank()
  }
}

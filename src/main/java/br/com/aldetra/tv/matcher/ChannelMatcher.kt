/*
 * Matches a normalized channel name against catalog rules and returns a MatchResult with a
 * canonical id, display name, confidence and reason. Manual decisions and blocking categories are
 * handled first. Otherwise each rule is filtered by category scope and country marker, then
 * scored, and the highest confidence wins. Scoring tries an exact alias, then a whole-phrase
 * alias, then keywords with token similarity, each adjusted by category affinity. Rules are
 * compiled lazily in NONE mode, so the first access takes no lock.
 */
package br.com.aldetra.tv.matcher

import br.com.aldetra.tv.core.CanonicalRule
import br.com.aldetra.tv.core.CategoryContext
import br.com.aldetra.tv.core.CategoryScope
import br.com.aldetra.tv.core.MappingSource
import br.com.aldetra.tv.core.MatchResult
import br.com.aldetra.tv.core.MatcherThresholds
import br.com.aldetra.tv.core.NormalizedChannelName

class ChannelMatcher(private val normalizer: ChannelNameNormalizer, private val rules: () -> List<CanonicalRule>) {
    /**
     * The rules supplier is read only on first access, so later changes to its list are not seen.
     * Aliases are sorted longest first, so firstOrNull returns the most specific one.
     */
    private val compiledRules by lazy(LazyThreadSafetyMode.NONE) {
        rules().map { rule ->
            CompiledRule(
                source = rule,
                aliases = rule.aliases.asSequence().map(normalizer::normalizeAlias).filter { it.isNotBlank() }.distinct().sortedByDescending { it.length }.toList(),
                negativeAliases = rule.negativeAliases.asSequence().map(normalizer::normalizeAlias).filter { it.isNotBlank() }.distinct().toList(),
                protectedAliases = rule.protectedAliases.asSequence().map(normalizer::normalizeAlias).filter { it.isNotBlank() }.distinct().toList(),
                keywords = rule.keywords.asSequence().map(normalizer::normalizeAlias).filter { it.isNotBlank() }.distinct().toList(),
                expectedFamily = normalizeFamily(rule.defaultCategory),
                allowedCountries = rule.allowedCountries.toSet()
            )
        }
    }
    /**
     * If two rules share a canonicalId, associateBy keeps the last one.
     */
    private val compiledById by lazy(LazyThreadSafetyMode.NONE) { compiledRules.associateBy { it.source.canonicalId } }

    fun match(
        input: NormalizedChannelName,
        manualCanonicalKey: String? = null,
        manualIgnored: Boolean = false,
        category: CategoryContext? = null
    ): MatchResult {
        if (manualIgnored) {
            return MatchResult(null, input.original, 0, MappingSource.MANUAL, "Mapeamento manual marcado para ignorar")
        }
        // A manual key is returned with confidence 100 even when no compiled rule has that id, and
        // the display name then falls back to baseName.
        if (manualCanonicalKey != null) {
            val rule = compiledById[manualCanonicalKey]?.source
            return MatchResult(manualCanonicalKey, rule?.displayName ?: input.baseName, 100, MappingSource.MANUAL, "Regra manual")
        }
        category?.takeIf { it.blocksAutomaticCatalog }?.let {
            return MatchResult(null, input.original, 0, MappingSource.ORIGINAL, "Categoria ${it.scope.name.lowercase()} preservada sem agrupamento autom\u00e1tico")
        }

        val haystack = normalizer.normalizeAlias(input.normalized)
        val base = normalizer.normalizeAlias(input.baseName)
        // maxByOrNull keeps the first of equally scored results, so rule order decides ties.
        return compiledRules.asSequence()
            .filter { categoryAllows(it, category) && countryMarkerAllows(it, input.countryMarker) }
            .mapNotNull { score(it, haystack, base, input, category) }
            .maxByOrNull { it.confidence }
            ?: MatchResult(null, input.original, 0, MappingSource.ORIGINAL, "Nenhuma regra conservadora aplic\u00e1vel")
    }

    /**
     * A null or blank marker lets every rule through; otherwise the marker must be listed or the
     * rule must allow GLOBAL.
     */
    private fun countryMarkerAllows(rule: CompiledRule, marker: String?): Boolean =
        marker.isNullOrBlank() || marker == "" || marker in rule.allowedCountries || "GLOBAL" in rule.allowedCountries

    private fun categoryAllows(rule: CompiledRule, category: CategoryContext?): Boolean =
        when (category?.scope) {
            null, CategoryScope.UNKNOWN, CategoryScope.BRAZIL -> true
            // A FOREIGN category without a country code rejects every rule, and scopes not listed
            // here reject all rules.
            CategoryScope.FOREIGN -> category.countryCode?.let { it in rule.allowedCountries || "GLOBAL" in rule.allowedCountries } ?: false
            else -> false
        }

    private fun score(
        compiled: CompiledRule,
        haystack: String,
        base: String,
        input: NormalizedChannelName,
        category: CategoryContext?
    ): MatchResult? {
        val rule = compiled.source
        // A protected or negative alias found as a whole phrase discards the rule before any
        // positive match is tried.
        if (compiled.protectedAliases.any { wholePhrase(haystack, it) } || compiled.negativeAliases.any { wholePhrase(haystack, it) }) return null
        compiled.aliases.firstOrNull { base == it }?.let {
            val categoryScore = categoryAffinity(compiled, category)
            if (categoryScore <= -30) return null
            // For example, a Brazil category with a different family gives 100 - 18 = 82.
            return MatchResult(rule.canonicalId, rule.displayName, (100 + categoryScore).coerceIn(0, 100), MappingSource.CATALOG, categoryReason("Alias exato", category, categoryScore))
        }
        compiled.aliases.firstOrNull { wholePhrase(haystack, it) }?.let {
            val aliasTokens = it.split(' ').toSet()
            // Extra tokens come from the base name, while the alias was found in the full
            // normalized name. For example, alias "ESPN" with base "ESPN 2" leaves "2" and is
            // rejected, while "ESPN HD" scores 82.
            val extraTokens = base.split(' ').filter { token -> token.isNotBlank() && token !in aliasTokens }
            // Reject when any token outside the alias is purely numeric.
            if (extraTokens.any { token -> token.all(Char::isDigit) }) return null

            val cleanExtra = extraTokens.isEmpty()
            var value = if (cleanExtra) 95 else 82
            // A known region that the rule does not list costs 10 points.
            if (input.region != null && rule.possibleRegions.isNotEmpty() && input.region !in rule.possibleRegions) value -= 10
            val categoryScore = categoryAffinity(compiled, category)
            value += categoryScore
            if (value < MatcherThresholds.SUGGEST_MIN) return null
            return MatchResult(rule.canonicalId, rule.displayName, value.coerceIn(0, 100), MappingSource.CATALOG, categoryReason(if (cleanExtra) "Alias com fronteira de palavra" else "Alias parcial com tokens adicionais", category, categoryScore))
        }
        val hits = compiled.keywords.count { wholePhrase(base, it) }
        if (hits > 0) {
            // Because of the sort, this is the longest alias.
            val aliasStem = compiled.aliases.firstOrNull() ?: normalizer.normalizeAlias(rule.displayName)
            val similarity = tokenSimilarity(base, aliasStem)
            val categoryScore = categoryAffinity(compiled, category)
            // For example, 2 hits with similarity 0.5 and no category gives 72 + 12 + 6 = 90,
            // capped at 89.
            val score = (72 + hits * 6 + (similarity * 12).toInt() + categoryScore).coerceAtMost(89)
            if (score >= MatcherThresholds.SUGGEST_MIN) return MatchResult(rule.canonicalId, rule.displayName, score, MappingSource.CATALOG, categoryReason("Palavras-chave e similaridade", category, categoryScore))
        }
        return null
    }

    private fun categoryAffinity(rule: CompiledRule, category: CategoryContext?): Int {
        // The family is normalized the same way as expectedFamily. A missing family or a rule
        // without a default category gives 0.
        val family = category?.family?.let(normalizer::normalizeAlias)?.replace(' ', '_') ?: return 0
        val expected = rule.expectedFamily ?: return 0
        return when {
            family == expected -> 3
            category.scope == CategoryScope.BRAZIL -> -18
            else -> 0
        }
    }

    /**
     * Spaces become underscores so the result compares equal to the family built in
     * categoryAffinity.
     */
    private fun normalizeFamily(value: String?): String? =
        value?.let(normalizer::normalizeAlias)
            ?.replace(' ', '_')
            ?.replace("FILMES_E_SERIES", "FILMES_E_SERIES")
            ?.replace("DOCUMENTARIOS", "DOCUMENTARIOS")
            ?.replace("NOTICIAS", "NOTICIAS")

    private fun categoryReason(base: String, category: CategoryContext?, value: Int): String {
        val name = category?.name.orEmpty()
        if (name.isBlank()) return base
        // The sign of the affinity picks the wording appended to the reason.
        val fit = when {
            value > 0 -> "categoria compat\u00edvel"
            value < 0 -> "categoria divergente"
            else -> "categoria contextual"
        }
        return "$base; $fit: $name"
    }

    /**
     * Matches only at single-space token boundaries, so "SPORT" is not found in "SPORTV 2".
     */
    private fun wholePhrase(haystack: String, needle: String): Boolean =
        needle.isNotBlank() && (haystack == needle || haystack.startsWith("$needle ") || haystack.endsWith(" $needle") || haystack.contains(" $needle "))

    /**
     * Returns the intersection size over the union size of the token sets. For example, "A B"
     * against "B C" gives 1/3.
     */
    private fun tokenSimilarity(a: String, b: String): Double {
        val at = a.split(' ').filter { it.isNotBlank() }.toSet()
        val bt = b.split(' ').filter { it.isNotBlank() }.toSet()
        if (at.isEmpty() || bt.isEmpty()) return 0.0
        return at.intersect(bt).size.toDouble() / at.union(bt).size.toDouble()
    }

    /**
     * Holds a rule's lists already normalized and without blank entries.
     */
    private data class CompiledRule(
        val source: CanonicalRule,
        val aliases: List<String>,
        val negativeAliases: List<String>,
        val protectedAliases: List<String>,
        val keywords: List<String>,
        val expectedFamily: String?,
        val allowedCountries: Set<String>
    )
}

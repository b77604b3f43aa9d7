/*
 * Confidence cut-offs that MatchResult reads to split accepted from suggested matches.
 */
package br.com.aldetra.tv.core

object MatcherThresholds {
    const val AUTO_ACCEPT = 90
    const val SUGGEST_MIN = 75
}

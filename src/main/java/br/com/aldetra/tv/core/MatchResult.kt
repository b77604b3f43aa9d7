/*
 * Holds one match outcome; its flags classify it by confidence against the shared thresholds.
 */
package br.com.aldetra.tv.core

data class MatchResult(
    val canonicalId: String?,
    val displayName: String,
    val confidence: Int,
    val source: MappingSource,
    val reason: String
) {
    val autoAccepted: Boolean get() = canonicalId != null && confidence >= MatcherThresholds.AUTO_ACCEPT
    /**
     * Example: confidence 80 is suggested, 90 auto-accepted, 74 neither; a null id is never
     * either.
     */
    val suggested: Boolean get() = canonicalId != null && confidence in MatcherThresholds.SUGGEST_MIN until MatcherThresholds.AUTO_ACCEPT
}

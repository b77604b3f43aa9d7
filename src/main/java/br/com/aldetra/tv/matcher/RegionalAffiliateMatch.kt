package br.com.aldetra.tv.matcher

/**
 * A regional affiliate/station identity matched in a channel row, together with the alias that
 * matched and a confidence score.
 */
data class RegionalAffiliateMatch(
    val networkCanonicalId: String,
    val networkDisplayName: String,
    val uf: String,
    val city: String,
    val affiliate: String,
    val station: String,
    val market: String?,
    val matchedAlias: String,
    val confidence: Int,
)

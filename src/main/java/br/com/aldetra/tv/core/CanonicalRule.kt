package br.com.aldetra.tv.core

data class CanonicalRule(
    val canonicalId: String,
    val displayName: String,
    val aliases: List<String>,
    val negativeAliases: List<String>,
    val protectedAliases: List<String>,
    val possibleRegions: List<String>,
    val defaultCategory: String?,
    val keywords: List<String>,
    val allowedCountries: List<String>,
)

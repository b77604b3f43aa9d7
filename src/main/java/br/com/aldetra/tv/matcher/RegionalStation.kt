/*
 * Holds one regional TV station's network, affiliate, location, aliases and covered municipalities
 * for matching.
 */
package br.com.aldetra.tv.matcher

data class RegionalStation(
    val id: String,
    val networkCanonicalId: String,
    val networkDisplayName: String,
    val affiliate: String,
    val station: String,
    val uf: String,
    val city: String,
    val market: String?,
    val aliases: List<String>,
    val coverageMunicipalities: List<String>,
    val source: String?,
)

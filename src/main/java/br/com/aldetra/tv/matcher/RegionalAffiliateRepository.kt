/*
 * Loads regional TV stations from a bundled JSON asset, lets a remote JSON catalogue stored in
 * shared preferences add or replace stations by id, and matches normalized channel names against
 * station aliases. The asset list and the merged, indexed catalogue are each built lazily under
 * double-checked locking. Installing or clearing the remote catalogue drops the indexed cache, so
 * the next lookup rebuilds it. Matching finds candidates through a token index, keeps aliases that
 * appear as a whole phrase, scores them, and returns a station only when the top score points to
 * one network and UF.
 */
package br.com.aldetra.tv.matcher

import android.content.Context
import br.com.aldetra.tv.core.CategoryContext
import br.com.aldetra.tv.core.CategoryScope
import br.com.aldetra.tv.core.NormalizedChannelName
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

class RegionalAffiliateRepository(
    private val context: Context,
    private val normalizer: ChannelNameNormalizer,
) {
    private val json = Json { ignoreUnknownKeys = true; isLenient = true }
    private val prefs = context.getSharedPreferences("regional_affiliate_catalog", Context.MODE_PRIVATE)
    /**
     * Stations parsed from the asset. The asset is read once, and reads after that skip the lock.
     */
    @Volatile private var embeddedStationsCache: List<RegionalStation>? = null
    /**
     * Merged and indexed catalogue. It is reset to null whenever the stored remote JSON changes,
     * which forces compiled() to rebuild it.
     */
    @Volatile private var effectiveCache: CompiledCatalog? = null

    /**
     * The second null check inside synchronized stops two threads that both saw null from each
     * parsing the asset.
     */
    fun embedded(): List<RegionalStation> =
        embeddedStationsCache ?: synchronized(this) {
            embeddedStationsCache ?: context.assets.open("regional_affiliates_br.json").bufferedReader().use {
                parse(it.readText())
            }.also { embeddedStationsCache = it }
        }

    fun effective(): List<RegionalStation> = compiled().stations

    fun installRemoteCatalog(jsonText: String) {
        // Text that is not JSON throws while parsing, and valid JSON with no usable station fails
        // require. In both cases nothing is stored and the cache is kept.
        require(parse(jsonText).isNotEmpty()) { "Catálogo regional remoto vazio ou inválido" }
        // apply() updates the in-memory preferences at once, so a compiled() call after the cache
        // reset already sees the new text.
        prefs.edit().putString("remote_json", jsonText).apply()
        effectiveCache = null
    }

    fun clearRemoteCatalog() {
        prefs.edit().remove("remote_json").apply()
        effectiveCache = null
    }

    /**
     * Returns null for a blocking or foreign category, a name with a country marker, a blank
     * normalized name, no index hit, or a tie between different network/UF pairs.
     */
    fun match(input: NormalizedChannelName, category: CategoryContext?): RegionalAffiliateMatch? {
        if (category?.blocksAutomaticCatalog == true || category?.scope == CategoryScope.FOREIGN) return null
        if (!input.countryMarker.isNullOrBlank() && input.countryMarker != "") return null
        val normalizedName = normalizer.normalizeAlias(input.original)
        if (normalizedName.isBlank()) return null
        val nameTokens = normalizedName.split(*charArrayOf()).filter { it.isNotBlank() }.toSet()
        // The set removes candidates reached through several tokens of the name and keeps the
        // order in which they were found.
        val candidates = linkedSetOf<AliasCandidate>()
        val catalog = compiled()
        for (token in nameTokens) {
            catalog.aliasesByToken[token]?.let(candidates::addAll)
        }
        if (candidates.isEmpty()) return null
        return candidates.asSequence()
            .filter { wholePhrase(normalizedName, it.normalizedAlias) }
            .map { candidate ->
                // Longer, multi-token aliases win; a known region favours or penalises the station's UF.
                val region = when (input.region) {
                    null -> 0
                    candidate.station.uf -> 40
                    else -> -60
                }
                // For example, an alias "abc tv" has 6 characters and 2 tokens, so it scores 6 +
                // 24 = 30. It scores 70 when the input region equals the station UF and −30 when a
                // different region is known.
                candidate to (candidate.normalizedAlias.length + candidate.aliasTokenCount * 12 + region)
            }
            .sortedByDescending { it.second }
            .toList()
            .let { scored ->
                val best = scored.firstOrNull()?.second ?: return null
                // Every candidate that shares the top score is kept for the ambiguity check.
                val selected = scored.takeWhile { it.second == best }.map { it.first }
                // Tied candidates that point to different network/UF pairs are treated as
                // ambiguous. Ties within one pair fall to the first candidate, because the sort is
                // stable.
                if (selected.map { it.station.networkCanonicalId to it.station.uf }.distinct().size > 1) return null
                selected.first().let {
                    // Every accepted match reports the same fixed confidence.
                    RegionalAffiliateMatch(
                        networkCanonicalId = it.station.networkCanonicalId,
                        networkDisplayName = it.station.networkDisplayName,
                        uf = it.station.uf,
                        city = it.station.city,
                        affiliate = it.station.affiliate,
                        station = it.station.station,
                        market = it.station.market,
                        matchedAlias = it.normalizedAlias,
                        confidence = 99,
                    )
                }
            }
    }

    /**
     * Stored remote text that fails to parse is ignored, and the catalogue falls back to the
     * embedded stations alone.
     */
    private fun compiled(): CompiledCatalog = effectiveCache ?: synchronized(this) {
        effectiveCache ?: run {
            // If the asset repeats an id, associateBy keeps the last station with that id.
            val stationsById = embedded().associateBy { it.id }.toMutableMap()
            prefs.getString("remote_json", null)
                ?.let { runCatching { parse(it) }.getOrDefault(emptyList()) }
                ?.forEach { stationsById[it.id] = it }
            compile(stationsById.values.toList()).also { effectiveCache = it }
        }
    }

    /**
     * Builds an inverted index from each token to its alias candidates. Each station's aliases are
     * normalized, blank ones are dropped, and duplicates are removed.
     */
    private fun compile(stations: List<RegionalStation>): CompiledCatalog {
        val index = mutableMapOf<String, MutableList<AliasCandidate>>()
        val brandTokens = setOf("", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "")
        for (station in stations) {
            station.aliases.asSequence()
                .map(StationAliasNormalizer(normalizer))
                .filter(StationAliasNotBlankFilter)
                .distinct()
                .forEach { alias ->
                    val tokens = alias.split(*charArrayOf()).filter { it.isNotBlank() }
                    // The token count includes common tokens that are left out of the index, and
                    // it feeds the 12-point per-token bonus in match().
                    val candidate = AliasCandidate(alias, tokens.size, station)
                    // Index by distinctive tokens; fall back to all tokens when every one is common.
                    tokens.filterNot(brandTokens::contains).ifEmpty { tokens }
                        .distinct()
                        .forEach { index.getOrPut(it) { mutableListOf() }.add(candidate) }
                }
        }
        return CompiledCatalog(stations, index)
    }

    /**
     * Returns an empty list when there is no "stations" array. An entry that is not an object or
     * lacks a required key is dropped alone, so the rest of the catalogue survives.
     */
    private fun parse(text: String): List<RegionalStation> {
        val root = json.parseToJsonElement(text).jsonObject["stations"]?.jsonArray ?: return emptyList()
        return root.mapNotNull { element ->
            runCatching {
                val item = element.jsonObject
                // getValue throws on a missing key. The runCatching around the entry catches that,
                // while market and source stay optional.
                fun text(name: String) = item.getValue(name).jsonPrimitive.content
                RegionalStation(
                    id = text(""),
                    networkCanonicalId = text("networkCanonicalId"),
                    networkDisplayName = text("networkDisplayName"),
                    affiliate = text("affiliate"),
                    station = text("station"),
                    uf = text("").uppercase(),
                    city = text("city"),
                    market = item["market"]?.jsonPrimitive?.contentOrNull,
                    aliases = item.list("aliases"),
                    coverageMunicipalities = item.list("coverageMunicipalities"),
                    source = item["source"]?.jsonPrimitive?.contentOrNull,
                )
            }.getOrNull()
        }
    }

    /**
     * Matches only on space boundaries. For "abc tv sul", the needle "tv" matches through " tv ",
     * but "ab" does not, because "abc" is not followed by a space after "ab".
     */
    private fun wholePhrase(haystack: String, needle: String): Boolean {
        if (needle.isBlank()) return false
        return haystack == needle ||
            haystack.startsWith("$needle ") ||
            haystack.endsWith(" $needle") ||
            haystack.contains(" $needle ")
    }

    /**
     * A missing key gives an empty list, and null elements are skipped. A non-array value throws,
     * and parse then drops that entry.
     */
    private fun JsonObject.list(key: String): List<String> =
        this[key]?.jsonArray?.mapNotNull { it.jsonPrimitive.contentOrNull }.orEmpty()

    /**
     * One normalized alias of a station, with its full token count kept for scoring.
     */
    private data class AliasCandidate(
        val normalizedAlias: String,
        val aliasTokenCount: Int,
        val station: RegionalStation,
    )

    /**
     * Merged stations together with the token-to-candidate index used by match().
     */
    private data class CompiledCatalog(
        val stations: List<RegionalStation>,
        val aliasesByToken: Map<String, List<AliasCandidate>>,
    )
}

/*
 * Loads channel rules from a bundled JSON asset and lets a remote catalog kept in
 * SharedPreferences replace or add rules by canonicalId. embedded() parses the asset once;
 * effective() merges that list with the stored remote text once; both results are cached in
 * volatile fields filled under a lock on the repository. installRemoteCatalog and
 * clearRemoteCatalog change the stored text and drop only the merged cache, so the next
 * effective() call rebuilds it from the new text.
 */
package br.com.aldetra.tv.matcher

import android.content.Context
import android.content.SharedPreferences
import br.com.aldetra.tv.core.CanonicalRule
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * Carrega o catálogo canônico embutido e permite que um catálogo remoto
 * sobrescreva/adicione regras.
 */
class CanonicalCatalogRepository(private val context: Context) {
    private val json = Json {
        ignoreUnknownKeys = true
        isLenient = true
    }
    private val prefs: SharedPreferences =
        context.getSharedPreferences("canonical_catalog", Context.MODE_PRIVATE)

    @Volatile
    private var embeddedCache: List<CanonicalRule>? = null

    @Volatile
    private var effectiveCache: List<CanonicalRule>? = null

    /** Regras embutidas, lidas dos assets e mantidas em cache. */
    fun embedded(): List<CanonicalRule> {
        val cached = embeddedCache
        if (cached != null) return cached
        // The lock is taken only on a cache miss, and the second check inside it stops two threads
        // from both reading and parsing the asset.
        return synchronized(this) {
            embeddedCache ?: run {
                val text = context.assets.open("canonical_channels.json")
                    .bufferedReader()
                    .use { it.readText() }
                val parsed = parse(text)
                embeddedCache = parsed
                parsed
            }
        }
    }

    /**
     * Regras efetivas: embutidas, com sobreposição por canonicalId pelas remotas.
     */
    fun effective(): List<CanonicalRule> {
        return effectiveCache ?: synchronized(this) {
            effectiveCache ?: run {
                // Example: embedded [A, B] and remote [B', C] give [A, B', C]; the map keeps
                // insertion order, a replaced id keeps its place, and new remote ids go last.
                val map = embedded().associateBy { it.canonicalId }.toMutableMap()
                val remote = prefs.getString(KEY_REMOTE_JSON, null)
                    ?.let { runCatching { parse(it) }.getOrNull() }
                    .orEmpty()
                remote.forEach { map[it.canonicalId] = it }
                map.values.toList().also { effectiveCache = it }
            }
        }
    }

    fun installRemoteCatalog(jsonText: String) {
        val parsed = parse(jsonText)
        // parse throws when the root is not a JSON object and returns empty when no channel
        // survives, so in both cases nothing is stored.
        require(parsed.isNotEmpty()) { "Catálogo remoto vazio ou inválido" }
        // apply() updates the in-memory preferences at once, so an effective() call right after
        // the cache reset already reads the new text.
        prefs.edit().putString(KEY_REMOTE_JSON, jsonText).apply()
        effectiveCache = null
    }

    fun clearRemoteCatalog() {
        prefs.edit().remove(KEY_REMOTE_JSON).apply()
        effectiveCache = null
    }

    private fun parse(text: String): List<CanonicalRule> {
        val root = json.parseToJsonElement(text).jsonObject
        // A missing channels array yields no rules, but a root that is not an object throws from
        // the line above.
        val channels = root["channels"]?.jsonArray ?: return emptyList()
        return channels.mapNotNull { element ->
            runCatching {
                val obj = element.jsonObject
                CanonicalRule(
                    canonicalId = obj["canonicalId"]!!.jsonPrimitive.content,
                    displayName = obj["displayName"]!!.jsonPrimitive.content,
                    aliases = obj.list("aliases"),
                    negativeAliases = obj.list("negativeAliases"),
                    protectedAliases = obj.list("protectedAliases"),
                    possibleRegions = obj.list("possibleRegions"),
                    defaultCategory = obj["defaultCategory"]?.jsonPrimitive?.contentOrNull,
                    keywords = obj.list("keywords"),
                    allowedCountries = obj.list("allowedCountries").ifEmpty { listOf("BR") }
                )
            }.getOrNull()
        }
    }

    private fun JsonObject.list(key: String): List<String> {
        val array = this[key]?.jsonArray ?: return emptyList()
        // JSON nulls are skipped, but a nested array or object throws here and drops the whole
        // rule in parse.
        return array.mapNotNull { it.jsonPrimitive.contentOrNull }
    }

    private companion object {
        const val KEY_REMOTE_JSON = "remote_json"
    }
}

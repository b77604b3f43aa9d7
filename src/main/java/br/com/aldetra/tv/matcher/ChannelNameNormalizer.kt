/*
 * Turns a raw channel title into a NormalizedChannelName. Accents and superscripts are stripped,
 * the text is uppercased and split into tokens, and resolution, codec, FPS, backup flag, region
 * and country marker are read from those tokens. The tokens left after removing ignored ones form
 * a title-cased base name. stableIdentity hashes these fields plus the category and EPG ids into a
 * short hex id, and normalizeAlias applies a lighter cleanup for alias comparison.
 */
package br.com.aldetra.tv.matcher

import br.com.aldetra.tv.core.NormalizedChannelName
import br.com.aldetra.tv.core.ResolutionClass
import br.com.aldetra.tv.core.VideoCodec
import java.security.MessageDigest
import java.text.Normalizer
import java.util.Locale

/**
 * Normaliza nomes de canais e extrai metadados como estado, região,
 * resolução, codec, FPS e marcação de backup.
 */
class ChannelNameNormalizer {

    private val stateCodes = setOf(
        "", "", "", "", "", "", "", "", "", "",
        "", "", "", "", "", "", "", "", "", "",
        "", "", "RR", "", "", "", ""
    )

    private val irrelevant = setOf(
        "", "BRASIL", "", "VIP", "PREMIUM", "CANAL", ""
    )

    private val explicitCountryCodes = setOf(
        "", "", "", "", "", "", "", "", "", "",
        "", "", "", "", "", "", "", "", ""
    )

    private val explicitCountryRegex = Regex("")

    private val superscriptDigitsRegex =
        Regex("")

    private val separatorsRegex = Regex("")
    private val dashesRegex = Regex("")
    private val spacesRegex = Regex("")
    private val fpsRegex = Regex("""^(\d{2,3})FPS$""")
    private val resolutionTokenRegex = Regex("")
    private val nonAliasRegex = Regex("")
    private val accentsRegex = Regex("")

    /**
     * MessageDigest keeps mutable state between calls, so each thread gets its own instance.
     */
    private val digestLocal = object : ThreadLocal<MessageDigest>() {
        override fun initialValue(): MessageDigest {
            return MessageDigest.getInstance("SHA-256")
        }
    }

    fun normalize(input: String): NormalizedChannelName {
        // Reads the first capture group, uppercases it, keeps it only if listed in
        // explicitCountryCodes, then maps some codes to others; the result is null when there is
        // no match.
        val explicitCountry = explicitCountryRegex
            .find(input)
            ?.groupValues
            ?.getOrNull(1)
            ?.uppercase()
            ?.takeIf { it in explicitCountryCodes }
            ?.let {
                when (it) {
                    "" -> ""
                    "" -> ""
                    "" -> ""
                    else -> it
                }
            }

        // Accents are removed before any set lookup, so the tokens compare against unaccented
        // letters.
        val withoutAccents = stripAccents(input).replace("", " HEVC ", ignoreCase = true)
        val withoutSuperscripts = superscriptDigitsRegex.replace(withoutAccents, "")
        // Turns "+" into a separate PLUS word, so a name written with "+" and one written with
        // "Plus" yield the same tokens once spaces are collapsed.
        val withoutPlus = withoutSuperscripts.replace("", " ").replace("+", " PLUS ")

        val uppercase = withoutPlus.uppercase()
        val simplified = uppercase
            .replace(separatorsRegex, " ")
            .replace(dashesRegex, " ")
            .replace(spacesRegex, " ")
            .trim()

        val tokens = simplified
            .split(' ')
            .filter { it.isNotBlank() }
            .toMutableList()

        val quality = detectQuality(tokens)
        val codec = detectCodec(tokens)
        // Uses the first token made of two or three digits followed by FPS, e.g. "60FPS" gives 60,
        // while "1000FPS" has four digits and is skipped.
        val fps = tokens.firstNotNullOfOrNull { token ->
            fpsRegex.matchEntire(token)?.groupValues?.get(1)?.toIntOrNull()
        }
        val backup = tokens.any { it in setOf("BACKUP", "", "", "ALTERNATIVO", "ALTERNATIVE") }
        // Skips a token equal to the explicit country, so a country code that is also a state code
        // is not taken as the region.
        val state = tokens.firstOrNull { it in stateCodes && (explicitCountry == null || it != explicitCountry) }
        val countryMarker = explicitCountry ?: if (tokens.any { it in setOf("", "", "") }) "" else null

        // Collects every token that is dropped from the base name, including the exact FPS token
        // that was detected.
        val ignored = buildSet {
            addAll(irrelevant)
            if (explicitCountry != null) add(explicitCountry)
            addAll(stateCodes)
            addAll(
                setOf(
                    "", "", "2160", "", "", "", "", "", "1080", "", "720", "", "", "480", "", "",
                    "", "", "", "", "", "", "", "", "", "", "", "", "", "", ""
                )
            )
            if (fps != null) add("${fps}FPS")
        }

        // Drops ignored tokens, subtitle words (including the LENGENDADO spellings) and
        // resolution-shaped tokens; CANAIS is also dropped whenever a subtitle word appears
        // anywhere in the name.
        val withoutLanguagePrefix = tokens.filterNot { token ->
            token in ignored ||
                token in setOf("", "LEGENDADO", "LEGENDADOS", "LENGENDADO", "LENGENDADOS") ||
                resolutionTokenRegex.matches(token)
        }.filterNot { token ->
            token == "CANAIS" && tokens.any { it in setOf("", "LEGENDADO", "LEGENDADOS", "LENGENDADO", "LENGENDADOS") }
        }

        // Fallback filter that keeps the irrelevant words, so a name made only of such words still
        // yields a base name.
        val irrelevantOnlyIgnored = ignored - irrelevant
        val semanticTokens = tokens.filterNot { token ->
            token in irrelevantOnlyIgnored || token in stateCodes || resolutionTokenRegex.matches(token)
        }
        // The base name falls back from the filtered tokens to the semantic tokens and then to the
        // whole simplified text, so it is blank only when the simplified input is blank.
        val base = withoutLanguagePrefix
            .joinToString(" ")
            .trim()
            .ifBlank { semanticTokens.joinToString(" ").trim().ifBlank { simplified } }

        return NormalizedChannelName(
            original = input,
            normalized = simplified,
            baseName = titleCase(base),
            region = state,
            resolutionClass = quality,
            codec = codec,
            fps = fps,
            backup = backup,
            countryMarker = countryMarker
        )
    }

    /** Identificador derivado de um hash SHA-256 dos metadados normalizados. */
    fun stableIdentity(name: String, categoryId: String?, epgId: String?): String {
        // Builds the id from normalized fields rather than the raw text, so names that differ only
        // in case or accents get the same id.
        val n = normalize(name)
        val payload = listOf(
            n.baseName.uppercase(),
            n.region ?: "",
            n.resolutionClass.name,
            n.codec.name,
            n.fps?.toString() ?: "",
            n.backup.toString(),
            categoryId.orEmpty(),
            epgId.orEmpty()
        ).joinToString("|")
        val digest = digestLocal.get()
        // Clears any state left on this thread's digest by an earlier call.
        digest.reset()
        val bytes = digest.digest(payload.toByteArray(Charsets.UTF_8))
        // Only the first 12 of the 32 SHA-256 bytes are formatted, each byte formatted separately
        // and the results joined.
        return bytes.take(12).joinToString("") { "".format(it) }
    }

    /**
     * Applies the same accent and "+" handling as normalize, but with no metadata detection: it
     * returns uppercase text with single spaces.
     */
    fun normalizeAlias(value: String): String {
        return stripAccents(value)
            .replace("+", " PLUS ")
            .uppercase()
            .replace(nonAliasRegex, " ")
            .replace(spacesRegex, " ")
            .trim()
    }

    /**
     * Checks the highest class first, so a name carrying both a 2160 and a 1080 token is UHD4K.
     * "FULL HD" is searched in the joined text because it spans two tokens.
     */
    private fun detectQuality(tokens: List<String>): ResolutionClass {
        val joined = tokens.joinToString(" ")
        return when {
            tokens.any { it in setOf("", "", "2160", "") } -> ResolutionClass.UHD4K
            tokens.any { it in setOf("", "", "1080", "") } || "FULL HD" in joined -> ResolutionClass.FHD
            tokens.any { it in setOf("", "720", "") } -> ResolutionClass.HD
            tokens.any { it in setOf("", "480", "") } -> ResolutionClass.SD
            else -> ResolutionClass.UNKNOWN
        }
    }

    /**
     * The first matching family wins, in the order HEVC, AVC, AV1, MPEG2.
     */
    private fun detectCodec(tokens: List<String>): VideoCodec = when {
        tokens.any { it in setOf("", "", "") } -> VideoCodec.HEVC
        tokens.any { it in setOf("", "", "") } -> VideoCodec.AVC
        tokens.any { it == "" } -> VideoCodec.AV1
        tokens.any { it in setOf("MPEG2", "MPEG-2") } -> VideoCodec.MPEG2
        else -> VideoCodec.UNKNOWN
    }

    private fun stripAccents(value: String): String {
        // NFD splits accented letters into a base letter plus combining marks, which accentsRegex
        // can then remove on their own.
        val normalized = Normalizer.normalize(value, Normalizer.Form.NFD)
        return normalized.replace(accentsRegex, "")
    }

    /**
     * Lowercases everything and titlecases the first character of each word with Locale.ROOT, so
     * "GLOBO NEWS" becomes "Globo News". Empty words from repeated spaces are kept as they are.
     */
    private fun titleCase(value: String): String =
        value
            .lowercase()
            .split(' ')
            .joinToString(" ") { word ->
                if (word.isEmpty()) word
                else (if (word[0].isLowerCase()) word[0].titlecase(Locale.ROOT) else word[0].toString()) +
                    word.substring(1)
            }
}

/*
 * Classifies a category name into a scope, an optional declared country and an optional family
 * label. The name is normalized first, with accents removed, letters uppercased and whitespace
 * collapsed. It is then tested against rules in a fixed order: foreign country, adult, 24-hour
 * themed, dynamic, Brazilian channels, then unknown. The first rule that matches wins, so "CANAIS
 * ESPANHA" is FOREIGN with country ES, and "CANAIS DAZN" is DYNAMIC, not BRAZIL. family() is used
 * by every scope except ADULT, which sets its own label, and it also returns its first substring
 * match.
 */
package br.com.aldetra.tv.matcher

import br.com.aldetra.tv.core.CategoryContext
import br.com.aldetra.tv.core.CategoryScope
import java.text.Normalizer
import java.util.Locale

/** Classificador determinístico de categorias. */
class CategoryClassifier {
    fun classify(categoryId: String?, categoryName: String?): CategoryContext {
        // A null or blank name gives a context holding only the id and the original name.
        if (categoryName.isNullOrBlank()) return CategoryContext(categoryId, categoryName)
        val name = normalize(categoryName)
        // The entries are matched anywhere in the name, not only at its start, and the list order
        // decides between them.
        FOREIGN_PREFIXES.firstOrNull { (prefix, _) -> name.contains(prefix) }?.let { (_, country) ->
            return CategoryContext(categoryId, categoryName, CategoryScope.FOREIGN, country, family(name))
        }
        if (name.contains("ADULT")) {
            return CategoryContext(categoryId, categoryName, CategoryScope.ADULT, null, "ADULT")
        }
        // The middle form needs spaces on both sides, so "FILMES 24 HORAS" does not match and
        // falls through to the later rules.
        if (name.startsWith("24 HORAS") || name.contains(" 24 HORAS ")) {
            return CategoryContext(categoryId, categoryName, CategoryScope.THEMED_24H, null, family(name))
        }
        if (DYNAMIC_KEYWORDS.any { name.contains(it) } || name.startsWith("REALITY ")) {
            return CategoryContext(categoryId, categoryName, CategoryScope.DYNAMIC, null, family(name))
        }
        if (name.startsWith("CANAIS ") || name.startsWith("CANAIS•") || name.startsWith("CANAIS •")) {
            // Quality variants get no family: "CANAIS 4K ESPORTES" has a null family, while
            // "CANAIS ESPORTES" gets ESPORTES.
            val quality = name.contains(" 4K") || name.contains(" H265") || name.contains(" UHD") || name.contains(" LEGENDADO")
            return CategoryContext(
                categoryId = categoryId,
                categoryName = categoryName,
                scope = CategoryScope.BRAZIL,
                declaredCountry = "BR",
                regionalFamily = if (quality) null else family(name)
            )
        }
        return CategoryContext(categoryId, categoryName, CategoryScope.UNKNOWN, regionalFamily = family(name))
    }

    /**
     * Order matters: "BANDNEWS" is NOTICIAS before the BAND test is reached, and "+SBT" is
     * VARIEDADES before the SBT test.
     */
    private fun family(value: String): String? = when {
        value.contains("NOTIC") || value.contains("BANDNEWS") || value.contains("RECORD NEWS") || value.contains("SBT NEWS") -> "NOTICIAS"
        value.contains("ESPORTE") || value.contains("PREMIERE") || value.contains("SPORTV") || value.contains("ESPN") || value.contains("COMBATE") -> "ESPORTES"
        value.contains("INFANTIL") -> "INFANTIL"
        value.contains("RELIG") -> "RELIGIOSOS"
        value.contains("DOCUMENT") -> "DOCUMENTARIOS"
        value.contains("FILMES") || value.contains("SERIES") || value.contains("HBO") || value.contains("TELECINE") || value.contains("CINE SKY") -> "FILMES E SERIES"
        value.contains("VARIEDADES") || value.contains("NOVELAS") || value.contains("+SBT") || value.contains("PLUS SBT") -> "VARIEDADES"
        value.contains("GLOBO") || value.contains("BAND") || value.contains("RECORD") || value.contains("SBT") || value.contains("ABERTO") || value.contains("REDE TV") -> "ABERTOS"
        else -> null
    }

    private fun normalize(value: String): String {
        val decomposed = Normalizer.normalize(value, Normalizer.Form.NFD)
        // Example: "Notícias   HD" becomes "NOTICIAS HD", because NFD splits í into i plus a
        // combining mark, which \p{Mn} then removes.
        return Regex("\\p{Mn}+").replace(decomposed, "").uppercase(Locale.ROOT).replace(Regex("\\s+"), " ").trim()
    }

    companion object {
        private val FOREIGN_PREFIXES = listOf(
            "ESTADOS UNIDOS" to "US",
            "CANADA" to "CA",
            "ESPANHA" to "ES",
            "ITALIA" to "IT",
            "LATINOS" to "LATAM",
            "PARAGUAI" to "PY",
            "PORTUGAL" to "PT"
        )
        private val DYNAMIC_KEYWORDS = listOf(
            "EVENTOS DO DIA", "CONTEUDOS EM ALTA", "JOGOS DO DIA", "ESPORTES PPV",
            "PARAMOUNT+", "PARAMOUNT PLUS", "PRIME VIDEO", "DISNEY+", "DISNEY PLUS",
            "HBO MAX", "DAZN", "GOAT", "CAZE TV", "CAZETV", "NSPORTS", "NFL GAME PASS",
            "NBA LEAGUE PASS"
        )
    }
}

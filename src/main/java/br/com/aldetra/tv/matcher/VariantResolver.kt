/*
 * Scores and orders playback variants against a user's preferences. rank drops disabled or
 * excluded candidates, and HEVC ones when the device lacks HEVC support. It then adds region,
 * quality, codec, manual priority, health, backup and recent-failure terms into one integer per
 * candidate, and sorts by score, then health, then non-backup first. select returns the top entry.
 * Scores read the system clock, so the same input can rank differently as failures age.
 */
package br.com.aldetra.tv.matcher

import br.com.aldetra.tv.core.CodecPreference
import br.com.aldetra.tv.core.QualityPreference
import br.com.aldetra.tv.core.RankedVariant
import br.com.aldetra.tv.core.ResolutionClass
import br.com.aldetra.tv.core.VariantCandidate
import br.com.aldetra.tv.core.VariantPreference
import br.com.aldetra.tv.core.VideoCodec
import kotlin.math.max

class VariantResolver {
    /**
     * The tie-breakers only apply when scores are equal; since false sorts before true, a primary
     * variant precedes a backup with the same score and health.
     */
    fun rank(
        variants: List<VariantCandidate>,
        preference: VariantPreference,
        excludedIds: Set<Long> = emptySet(),
    ): List<RankedVariant> = variants
        .asSequence()
        .filter { it.isEnabled && !excludedIds.contains(it.id) }
        .filter { candidate -> candidate.codec != VideoCodec.HEVC || preference.hevcSupported }
        .map { candidate -> RankedVariant(candidate, score(candidate, preference), explanation(candidate, preference)) }
        .sortedWith(
            compareByDescending<RankedVariant> { it.score }
                .thenByDescending { it.candidate.healthScore }
                .thenBy { it.candidate.isBackup },
        )
        .toList()

    /**
     * Returns null when no candidate survives the filters in rank.
     */
    fun select(
        variants: List<VariantCandidate>,
        preference: VariantPreference,
        excludedIds: Set<Long> = emptySet(),
    ): RankedVariant? = rank(variants, preference, excludedIds).firstOrNull()

    private fun score(v: VariantCandidate, p: VariantPreference): Int {
        var score = 0
        score += regionScore(v, p)
        score += qualityScore(v, p)
        score += codecScore(v, p)
        // Clamping limits the manual override, so a priority of 300 adds only 100.
        score += v.manualPriority.coerceIn(-100, 100)
        // Health is centred on 50: a health of 80 adds 30, and a health of 20 subtracts 30.
        score += v.healthScore - 50
        if (v.isBackup) score -= 10

        v.lastFailureAt?.let { lastFailureAt ->
            val recency = System.currentTimeMillis() - lastFailureAt
            // The counted failures decay with age. For example, 5 failures 10 minutes ago count as
            // (5+1)/2 = 3, which costs 24 points.
            val failureCount = when {
                recency < 5L * 60_000L -> v.failureCount
                recency < 30L * 60_000L -> (v.failureCount + 1) / 2
                recency < 120L * 60_000L && v.failureCount > 0 -> 1
                else -> 0
            }
            score -= max(0, failureCount * 8)
            // This flat recency penalty stacks with the count penalty; the 10-minute example above
            // loses 10 more, 34 in total.
            score -= when {
                recency < 60_000L -> 45
                recency < 300_000L -> 25
                recency < 1_800_000L -> 10
                else -> 0
            }
        }
        return score
    }

    private fun regionScore(v: VariantCandidate, p: VariantPreference): Int {
        val userRegion = p.region
        return when {
            // Without a user region, national variants (null region) get 20 and regional ones get
            // 10.
            userRegion == null -> if (v.region == null) 20 else 10
            v.region == userRegion -> 100
            v.region == null -> 55
            p.allowRegionalFallback -> 5
            else -> -500
        }
    }

    private fun qualityScore(v: VariantCandidate, p: VariantPreference): Int {
        // Exceeding the device's maximum resolution costs 180 whatever the quality preference.
        if (v.resolutionClass.rank > p.deviceMaxResolution.rank) return -180
        return when (p.quality) {
            QualityPreference.BEST -> v.resolutionClass.rank * 35
            // AUTO favours higher resolution slightly less than BEST, and gives 15 extra to
            // variants with health of at least 80.
            QualityPreference.AUTO -> v.resolutionClass.rank * 28 + if (v.healthScore >= 80) 15 else 0
            QualityPreference.UHD4K -> proximity(v.resolutionClass, ResolutionClass.UHD4K)
            QualityPreference.FHD -> proximity(v.resolutionClass, ResolutionClass.FHD)
            QualityPreference.HD -> proximity(v.resolutionClass, ResolutionClass.HD)
            QualityPreference.SD -> proximity(v.resolutionClass, ResolutionClass.SD)
        }
    }

    private fun proximity(actual: ResolutionClass, target: ResolutionClass): Int {
        if (actual == ResolutionClass.UNKNOWN) return 0
        // One step below the target scores 90 - 20 = 70, and one step above scores 50 - 20 = 30,
        // so undershooting beats overshooting.
        val distance = actual.rank - target.rank
        return when {
            distance == 0 -> 110
            distance < 0 -> 90 + distance * 20
            else -> 50 - distance * 20
        }
    }

    private fun codecScore(v: VariantCandidate, p: VariantPreference): Int = when (p.codec) {
        CodecPreference.AUTO -> when (v.codec) {
            VideoCodec.HEVC -> if (p.hevcSupported) 18 else -200
            VideoCodec.AVC -> 15
            else -> 5
        }
        // With an explicit preference, a matching codec gets 45 and the other known codec keeps a
        // smaller score.
        CodecPreference.HEVC -> if (v.codec == VideoCodec.HEVC) 45 else if (v.codec == VideoCodec.AVC) 15 else 0
        CodecPreference.AVC -> if (v.codec == VideoCodec.AVC) 45 else if (v.codec == VideoCodec.HEVC) 10 else 0
    }

    private fun explanation(v: VariantCandidate, p: VariantPreference): String =
        "região=${v.region ?: "nacional"}, qualidade=${v.resolutionClass}, codec=${v.codec}, saúde=${v.healthScore}, preferência=${p.quality}"
}

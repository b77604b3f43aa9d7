/*
 * Picks the EPG candidate with the highest additive score; a manual candidate outranks every
 * non-manual one.
 */
package br.com.aldetra.tv.matcher

class EpgSelector {
    fun select(candidates: List<EpgCandidate>, preferredRegion: String?): EpgCandidate? {
        // A non-manual candidate scores at most 120 + 100 + 50 = 270, below the manual bonus of
        // 1000. The first of equal scores wins, and an empty list gives null. For example, a
        // preferred-region candidate with no current entry and 10 future entries scores 130, so it
        // loses to a regionless one with a current entry and 5 future entries, which scores 145.
        return candidates.maxByOrNull {
            (if (it.manual) 1000 else 0) +
                when {
                    // When preferredRegion is null, only regionless candidates score here, taking
                    // 40 from the next branch.
                    it.region != null && it.region == preferredRegion -> 120
                    it.region == null -> 40
                    else -> 0
                } +
                (if (it.hasCurrent) 100 else 0) +
                it.futureCount.coerceAtMost(50)
        }
    }
}

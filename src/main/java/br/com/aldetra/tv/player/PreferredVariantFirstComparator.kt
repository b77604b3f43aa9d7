/*
 * Orders ranked variants for a sort by treating a variant whose id matches preferredId as having
 * the highest possible score.
 */
package br.com.aldetra.tv.player

import br.com.aldetra.tv.core.RankedVariant

/** Sorts by score descending, with the preferred variant always first. */
class PreferredVariantFirstComparator(val preferredId: Long?) : java.util.Comparator<RankedVariant> {
    override fun compare(a: RankedVariant, b: RankedVariant): Int {
        // Comparing b's key before a's reverses the natural order, so scores 3 and 7 sort as 7,
        // then 3.
        return compareValues(
            if (preferredId != null && b.candidate.id == preferredId) Int.MAX_VALUE else b.score,
            if (preferredId != null && a.candidate.id == preferredId) Int.MAX_VALUE else a.score
        )
    }
}

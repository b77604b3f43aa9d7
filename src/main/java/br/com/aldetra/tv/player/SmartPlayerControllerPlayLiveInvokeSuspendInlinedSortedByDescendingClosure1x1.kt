package br.com.aldetra.tv.player

import br.com.aldetra.tv.core.RankedVariant

/** Sorts by score descending, with the preferred variant always first. */
class SmartPlayerControllerPlayLiveInvokeSuspendInlinedSortedByDescendingClosure1x1<T>(val preferredId: Long?) : java.util.Comparator<T> {
    override fun compare(first: T, second: T): Int {
        val a = first as RankedVariant
        val b = second as RankedVariant
        return compareValues(
            if (preferredId != null && b.candidate.id == preferredId) Int.MAX_VALUE else b.score,
            if (preferredId != null && a.candidate.id == preferredId) Int.MAX_VALUE else a.score
        )
    }
}

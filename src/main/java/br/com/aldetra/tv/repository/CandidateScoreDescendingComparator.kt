/*
 * Orders canonical channels from highest to lowest candidateScore, computed with the
 * enabledVariantCount map, by scoring o2 before o1.
 */
package br.com.aldetra.tv.repository

import br.com.aldetra.tv.database.CanonicalChannelEntity

class CandidateScoreDescendingComparator(
    private val enabledVariantCount: Map<String, Int>,
) : Comparator<CanonicalChannelEntity> {
    override fun compare(o1: CanonicalChannelEntity, o2: CanonicalChannelEntity): Int =
        compareValues(candidateScore(enabledVariantCount, o2), candidateScore(enabledVariantCount, o1))
}

/*
 * Wraps another channel comparator and breaks its ties by displayName, so channels the wrapped
 * comparator treats as equal get a deterministic lexicographic order.
 */
package br.com.aldetra.tv.repository

import br.com.aldetra.tv.database.CanonicalChannelEntity

class ThenByDisplayNameComparator(
    private val comparator: Comparator<CanonicalChannelEntity>,
) : Comparator<CanonicalChannelEntity> {
    override fun compare(o1: CanonicalChannelEntity, o2: CanonicalChannelEntity): Int {
        val c = comparator.compare(o1, o2)
        return if (c != 0) c else compareValues(o1.displayName, o2.displayName)
    }
}

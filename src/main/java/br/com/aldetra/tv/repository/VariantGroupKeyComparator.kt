/*
 * Sorts grouped variant entries ascending by their Int key, so keys 3, 1, 2 come out as 1, 2, 3,
 * ignoring the lists.
 */
package br.com.aldetra.tv.repository

import br.com.aldetra.tv.database.ChannelVariantEntity

/** Orders map entries by their integer key. */
class VariantGroupKeyComparator : Comparator<Map.Entry<Int, List<ChannelVariantEntity>>> {
    override fun compare(o1: Map.Entry<Int, List<ChannelVariantEntity>>, o2: Map.Entry<Int, List<ChannelVariantEntity>>): Int =
        compareValues(o1.key, o2.key)
}

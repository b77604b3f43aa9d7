/*
 * Sorts pairs by their Int second value, highest first, ignoring the first value.
 */
package br.com.aldetra.tv.matcher

class AliasCandidateScoreDescendingComparator : Comparator<Pair<Any, Int>> {
    override fun compare(left: Pair<Any, Int>, right: Pair<Any, Int>): Int {
        return compareValues(right.second, left.second)
    }
}

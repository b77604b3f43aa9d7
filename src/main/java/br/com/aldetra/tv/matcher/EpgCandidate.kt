/*
 * Holds the scoring inputs for one EPG source that EpgSelector ranks.
 */
package br.com.aldetra.tv.matcher

data class EpgCandidate(
    val epgId: String,
    val region: String?,
    val hasCurrent: Boolean,
    val futureCount: Int,
    val manual: Boolean = false
)

/*
 * Holds one guide entry for a channel, timed by start and end epoch seconds.
 */
package br.com.aldetra.tv.xtream

data class XtreamEpgEvent(
    val id: String,
    val epgChannelId: String,
    val title: String,
    val description: String?,
    val startEpochSeconds: Long,
    val endEpochSeconds: Long
)

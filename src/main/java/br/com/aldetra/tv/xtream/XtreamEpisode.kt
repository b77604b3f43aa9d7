/*
 * Holds one episode, placed by season and episode number; its text and media fields may be null.
 */
package br.com.aldetra.tv.xtream

data class XtreamEpisode(
    val id: Int,
    val season: Int,
    val episodeNum: Int,
    val title: String,
    val containerExtension: String?,
    val duration: String?,
    val plot: String?,
    val imageUrl: String?
)

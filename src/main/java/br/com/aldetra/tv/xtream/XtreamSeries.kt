/*
 * Describes one series keyed by seriesId; release date and rating are held as strings, and every
 * field except seriesId and name may be null.
 */
package br.com.aldetra.tv.xtream

data class XtreamSeries(
    val seriesId: Int,
    val name: String,
    val categoryId: String?,
    val cover: String?,
    val plot: String?,
    val genre: String?,
    val releaseDate: String?,
    val rating: String?,
    val backdrop: String?,
)

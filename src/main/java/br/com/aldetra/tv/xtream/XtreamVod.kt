/*
 * Holds one stream entry as an immutable data class value; only streamId and name are required,
 * and even rating, year and duration stay nullable strings.
 */
package br.com.aldetra.tv.xtream

data class XtreamVod(
    val streamId: Int,
    val name: String,
    val categoryId: String?,
    val streamIcon: String?,
    val containerExtension: String?,
    val rating: String?,
    val year: String?,
    val plot: String?,
    val genre: String?,
    val director: String?,
    val cast: String?,
    val duration: String?,
    val backdrop: String?
)

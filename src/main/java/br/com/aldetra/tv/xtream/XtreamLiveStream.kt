/*
 * Describes one live channel keyed by streamId; tvArchive is a plain flag, and the icon, guide,
 * category, added time and source fields may each be null.
 */
package br.com.aldetra.tv.xtream

data class XtreamLiveStream(
    val streamId: Int,
    val name: String,
    val streamIcon: String?,
    val epgChannelId: String?,
    val categoryId: String?,
    val added: Long?,
    val tvArchive: Boolean,
    val directSource: String?,
    val containerExtension: String?
)

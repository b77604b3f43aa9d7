/*
 * Renders one episode row in a lazy list. It casts the element at the index to EpisodeEntity,
 * looks up its playback progress by episode id, and shows a TvListItem whose subtitle joins the
 * season, the duration and a progress label. The click handler is remembered per nav and episode,
 * so recompositions reuse the same SeriesDetailEpisodeNav.
 */
package br.com.aldetra.tv.ui.screens

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController

import br.com.aldetra.tv.database.EpisodeEntity
import br.com.aldetra.tv.database.PlaybackProgressEntity
import br.com.aldetra.tv.ui.components.TvListItem

internal class SeriesDetailEpisodeItem(
    private val items: List<*>,
    private val progressByEpisode: Map<String, PlaybackProgressEntity>,
    private val nav: NavHostController,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        // Any element that is not an EpisodeEntity throws ClassCastException here.
        val episode = items[index] as EpisodeEntity
        val progress = progressByEpisode[episode.id]
        // Completion wins over position. No progress, or a position of 0, gives null, and
        // listOfNotNull then drops it from the subtitle, as it does a null duration.
        val label =
            if (progress?.completed ==
                true
            ) {
                "Assistido"
            } else if (progress != null && progress.positionMs > 0) {
                "Continuar de ${formatDuration(progress.positionMs)}"
            } else {
                null
            }
        val openEpisode =
            remember(nav, episode) {
                SeriesDetailEpisodeNav(nav, episode)
            }
        TvListItem(
            title = "E${episode.episodeNumber} \u00b7 ${episode.title}",
            subtitle =
                listOfNotNull(
                    "Temporada ${episode.seasonNumber}",
                    episode.duration,
                    label,
                ).joinToString(" \u00b7 "),
            imageUrl = episode.imageUrl,
            modifier = Modifier.fillMaxWidth(),
            width = 126.dp,
            aspectRatio = 16f / 9f,
            contentScale = ContentScale.Crop,
            onClick = openEpisode,
        )
    }
}

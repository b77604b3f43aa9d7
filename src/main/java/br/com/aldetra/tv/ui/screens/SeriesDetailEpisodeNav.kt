/*
 * Zero-argument callback that, when invoked, navigates to the episode player route built from the
 * episode id.
 */
package br.com.aldetra.tv.ui.screens

import androidx.navigation.NavHostController

import br.com.aldetra.tv.database.EpisodeEntity
import br.com.aldetra.tv.ui.Routes

internal class SeriesDetailEpisodeNav(
    private val nav: NavHostController,
    private val episode: EpisodeEntity,
) : () -> Unit {
    override fun invoke() { nav.navigate(Routes.episodePlayer(episode.id)) }
}

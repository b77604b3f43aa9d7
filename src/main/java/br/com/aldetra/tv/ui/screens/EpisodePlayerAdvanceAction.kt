/*
 * Packages the step to the next episode as a no-argument function. Invoking it calls
 * episodePlayerScreenAdvanceToNext with the navigation controller, the next-episode state, the
 * advancing flag and the item id.
 */
package br.com.aldetra.tv.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.navigation.NavHostController
import br.com.aldetra.tv.database.EpisodeEntity

internal class EpisodePlayerAdvanceAction(
    private val nav: NavHostController,
    private val nextEpisodeState: State<EpisodeEntity?>,
    private val advancingState: MutableState<Boolean>,
    private val itemId: String,
) : () -> Unit {
  /**
   * The State object itself is passed on, so its value is read by the callee at call time, not
   * when this object is built.
   */
  override fun invoke(): Unit = episodePlayerScreenAdvanceToNext(nav, nextEpisodeState, advancingState, itemId)
}

/*
 * Cleanup result for a DisposableEffect. When the effect leaves composition or its keys change,
 * dispose calls stopPlaybackIfItem with this itemId as expectedItemId.
 */
package br.com.aldetra.tv.ui.screens

import androidx.compose.runtime.DisposableEffectResult
import br.com.aldetra.tv.player.SmartPlayerController

class EpisodePlayerStopEffect(
    private val controller: SmartPlayerController,
    private val itemId: String,
) : DisposableEffectResult {
  override fun dispose(): Unit = controller.stopPlaybackIfItem(expectedItemId = itemId)
}

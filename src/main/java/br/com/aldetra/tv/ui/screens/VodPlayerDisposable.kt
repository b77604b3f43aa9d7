/*
 * Stops the player controller's playback when the Compose effect that returned this result is
 * disposed.
 */
package br.com.aldetra.tv.ui.screens

import androidx.compose.runtime.DisposableEffectResult

import br.com.aldetra.tv.player.SmartPlayerController

class VodPlayerDisposable(private val controller: SmartPlayerController) :
    DisposableEffectResult {
    override fun dispose() {
        controller.stopPlayback()
    }

}

/*
 * DisposableEffect result that stops the controller's playback once the effect is disposed, on
 * leaving composition or a key change.
 */
package br.com.aldetra.tv.ui.screens

import androidx.compose.runtime.DisposableEffectResult

import br.com.aldetra.tv.player.SmartPlayerController

internal class ControllerDisposer(
    private val controller: SmartPlayerController
) : DisposableEffectResult {
    override fun dispose() {
        controller.stopPlayback()
    }
}

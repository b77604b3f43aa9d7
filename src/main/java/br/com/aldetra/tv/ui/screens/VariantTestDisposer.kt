/*
 * Wraps a player controller as a Compose effect result, so that disposing the effect stops
 * playback.
 */
package br.com.aldetra.tv.ui.screens

import androidx.compose.runtime.DisposableEffectResult

import br.com.aldetra.tv.player.SmartPlayerController

class VariantTestDisposer(
    private val controller: SmartPlayerController,
) : DisposableEffectResult {
    /**
     * Compose calls this when the DisposableEffect that returned this object leaves composition or
     * its keys change.
     */
    override fun dispose() {
        controller.stopPlayback()
    }
}

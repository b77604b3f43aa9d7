/*
 * Effect disposal that cancels, then destroys, an optional speech recognizer; each call is wrapped
 * in runCatching so a failing cancel does not skip destroy.
 */
package br.com.aldetra.tv.ui.screens

import android.speech.SpeechRecognizer
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope

internal class SpeechRecognizerDisposable(
    private val scope: DisposableEffectScope,
    private val speechRecognizer: SpeechRecognizer?
) : DisposableEffectResult {
    override fun dispose() {
        runCatching {
            speechRecognizer?.cancel()
        }
        runCatching {
            speechRecognizer?.destroy()
        }
    }
}

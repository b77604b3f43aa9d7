package br.com.aldetra.tv.ui.screens

import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.focus.FocusRequester

private suspend fun LivePlayer(
    playerFocusRequester: FocusRequester
) {
    // Suspends until the next frame so the requester is attached before focus is requested.
    withFrameNanos { }
    playerFocusRequester.requestFocus()
}

package br.com.aldetra.tv.ui.screens

import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.focus.FocusRequester

private suspend fun LivePlayer(
    playerFocusRequester: FocusRequester
) {
    // Waiting one frame first keeps requestFocus from running before the focus target is attached.
    withFrameNanos { }
    playerFocusRequester.requestFocus()
}

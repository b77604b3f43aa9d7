/*
 * Moves focus to the password field when D-pad up is pressed, consuming only that event and
 * returning false for every other key so it propagates.
 */
package br.com.aldetra.tv.ui.screens

import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

internal class PasswordFocusKeyHandler(
    private val passwordFocus: FocusRequester,
) : (KeyEvent) -> Boolean {
    override fun invoke(event: KeyEvent): Boolean {
        // Only the key-down is matched, so focus is requested once per press rather than again on
        // key-up.
        val isUp = event.type == KeyEventType.KeyDown && event.key == Key.DirectionUp
        if (!isUp) return false
        passwordFocus.requestFocus()
        return true
    }
}

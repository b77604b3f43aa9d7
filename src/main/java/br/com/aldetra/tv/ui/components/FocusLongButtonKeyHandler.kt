/*
 * Handles key events for a TV button. Left and right key-downs go to optional callbacks, while the
 * select keys drive click versus long click through two shared MutableState flags. The first
 * select key-down sets the pressed flag, a later key-down while held fires onLongClick once, and
 * key-up fires onClick only if no long click fired, then clears both flags. As a (KeyEvent) ->
 * Boolean, an instance can serve directly as a key handler, with true meaning consumed.
 */
package br.com.aldetra.tv.ui.components

import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

internal class FocusLongButtonKeyHandler(
    private val enabled: Boolean,
    private val onLeft: (() -> Unit)?,
    private val onRight: (() -> Unit)?,
    private val onLongClick: () -> Unit,
    private val onClick: () -> Unit,
    private val selectPressedState: MutableState<Boolean>,
    private val longClickFiredState: MutableState<Boolean>,
) : (KeyEvent) -> Boolean {

    override fun invoke(event: KeyEvent): Boolean {
        return handleKeyEvent(event)
    }

    fun handleKeyEvent(event: KeyEvent): Boolean {
        // When disabled, no event is consumed and no callback runs.
        if (!enabled) return false

        if (event.type == KeyEventType.KeyDown) {
            when (event.key) {
                Key.DirectionLeft -> {
                    // A null callback falls through; the arrow key then fails the select-key check
                    // below and returns false.
                    onLeft?.let {
                        it.invoke()
                        return true
                    }
                }

                Key.DirectionRight -> {
                    onRight?.let {
                        it.invoke()
                        return true
                    }
                }

                else -> Unit
            }
        }

        if (event.key != Key.DirectionCenter && event.key != Key.Enter && event.key != Key.NumPadEnter) {
            return false
        }

        // A repeated key-down while select is still held counts as a long click.
        when (event.type) {
            KeyEventType.KeyDown -> {
                if (!selectPressedState.value) {
                    selectPressedState.value = true
                } else if (!longClickFiredState.value) {
                    longClickFiredState.value = true
                    onLongClick()
                }
                return true
            }

            KeyEventType.KeyUp -> {
                // Example: down, down, up means the second down fires the long click, so up gives
                // no click; a single down then up gives onClick.
                val shouldClick = selectPressedState.value && !longClickFiredState.value
                selectPressedState.value = false
                longClickFiredState.value = false
                if (shouldClick) {
                    onClick()
                }
                return true
            }

            else -> return false
        }
    }
}

/*
 * Invoking it sets the shared results-focused flag to true; repeated calls leave it true.
 */
package br.com.aldetra.tv.ui.screens

import androidx.compose.runtime.MutableState

internal class FocusResultsAction(
    private val resultsFocused: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        resultsFocused.value = true
    }
}

/*
 * Same behavior as FocusResultsAction: invoking it sets the shared results-focused flag to true.
 */
package br.com.aldetra.tv.ui.screens

import androidx.compose.runtime.MutableState

internal class SeriesFocusResultsAction(
    private val resultsFocused: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        resultsFocused.value = true
    }
}

package br.com.aldetra.tv.ui.screens

import androidx.compose.runtime.MutableState

internal class EditorScreensChannelEditorScreenClosure2x1x4x1x1x1x2x1x1(
    private val code: String,
    private val region: MutableState<String>
) : () -> Unit {
    override fun invoke() {
        region.value = code
    }
}

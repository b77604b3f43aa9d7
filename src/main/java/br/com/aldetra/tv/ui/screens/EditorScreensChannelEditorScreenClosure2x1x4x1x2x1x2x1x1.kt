package br.com.aldetra.tv.ui.screens

import androidx.compose.runtime.MutableState

import br.com.aldetra.tv.core.QualityPreference

internal class EditorScreensChannelEditorScreenClosure2x1x4x1x2x1x2x1x1(
    private val q: QualityPreference,
    private val quality: MutableState<String>
) : () -> Unit {
    override fun invoke() {
        quality.value = q.name
    }
}

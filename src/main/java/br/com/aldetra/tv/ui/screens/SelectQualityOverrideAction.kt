/*
 * A click callback stores one quality choice in the editor's quality field.
 */
package br.com.aldetra.tv.ui.screens

import androidx.compose.runtime.MutableState

import br.com.aldetra.tv.core.QualityPreference

internal class SelectQualityOverrideAction(
    private val q: QualityPreference,
    private val quality: MutableState<String>
) : () -> Unit {
    override fun invoke() {
        // The enum name is what ChannelEditorSaveAction saves as qualityOverride.
        quality.value = q.name
    }
}

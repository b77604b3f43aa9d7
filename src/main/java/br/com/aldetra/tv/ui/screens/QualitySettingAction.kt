/*
 * Click handler sending updateSettings a copy of the current settings with only quality replaced.
 */
package br.com.aldetra.tv.ui.screens

import androidx.compose.runtime.State

import br.com.aldetra.tv.core.QualityPreference
import br.com.aldetra.tv.repository.TechnicalSettings
import br.com.aldetra.tv.ui.AppViewModel

class QualitySettingAction(
    private val vm: AppViewModel,
    private val quality: QualityPreference,
    private val settings: State<TechnicalSettings>,
) : () -> Unit {
    override fun invoke() {
        // Read at click time, so other fields keep their latest values.
        vm.updateSettings(settings.value.copy(quality = quality))
    }
}

/*
 * Renders one quality option in a lazy list as a FocusButton that shows the option's label and
 * runs QualitySettingAction on click. The button is marked selected when settings.value.quality
 * equals that option.
 */
package br.com.aldetra.tv.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import br.com.aldetra.tv.core.QualityPreference
import br.com.aldetra.tv.repository.TechnicalSettings
import br.com.aldetra.tv.ui.AppViewModel
import br.com.aldetra.tv.ui.components.FocusButton

class QualityItem(
    private val items: List<QualityPreference>,
    private val vm: AppViewModel,
    private val settings: State<TechnicalSettings>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val q = items[index]
        // UHD4K is shown as "4K"; every other preference shows its enum constant name unchanged.
        val label = (if (q == QualityPreference.UHD4K) "4K" else q.name)
        // Keyed on q.ordinal, so recompositions reuse the action until vm, settings or this row's
        // option changes.
        val onQuality = remember(vm, settings, q.ordinal) {
            QualitySettingAction(vm, q, settings)
        }
        // Reading settings.value here makes the button recompose when the chosen quality changes.
        FocusButton(
            text = label,
            onClick = onQuality,
            selected = settings.value.quality == q,
        )
    }
}

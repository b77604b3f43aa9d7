package br.com.aldetra.tv.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import br.com.aldetra.tv.core.QualityPreference
import br.com.aldetra.tv.ui.components.FocusButton

// One button per quality preference; the state holds the enum name, UHD4K is labelled "4K".
internal fun qualityItemContent(
    items: List<QualityPreference>,
    qualityState: MutableState<String>,
): @Composable LazyItemScope.(index: Int) -> Unit = { index ->
    val preference = items[index]
    FocusButton(
        if (preference == QualityPreference.UHD4K) "4K" else preference.name,
        { qualityState.value = preference.name },
        selected = qualityState.value == preference.name,
    )
}

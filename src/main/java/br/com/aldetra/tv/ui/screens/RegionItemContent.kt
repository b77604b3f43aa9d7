package br.com.aldetra.tv.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import br.com.aldetra.tv.ui.components.FocusButton

// One button per region code; the currently chosen region is shown as selected.
internal fun regionItemContent(
    items: List<String>,
    regionState: MutableState<String>,
): @Composable LazyItemScope.(index: Int) -> Unit = { index ->
    val code = items[index]
    FocusButton(
        code,
        remember(code, regionState) { SelectRegionOverrideAction(code, regionState) },
        selected = regionState.value == code,
    )
}

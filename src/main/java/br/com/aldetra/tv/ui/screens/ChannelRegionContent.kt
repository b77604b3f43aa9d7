/*
 * Renders one region row of a lazy list. The item at index i becomes a FocusButton that is marked
 * selected when it equals the shared selectedRegion value. Clicking it writes that region back
 * through ChannelRegionClick.
 */
package br.com.aldetra.tv.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import br.com.aldetra.tv.ui.components.FocusButton

class ChannelRegionContent(
    private val items: List<String>,
    private val selectedRegion: MutableState<String>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
        val region = items[i]
        // Keyed on both the state holder and the region, so the same handler is reused until
        // either one changes.
        val onClick =
            remember(selectedRegion, region) { ChannelRegionClick(region, selectedRegion) }
        FocusButton(
            label = region,
            onClick = onClick,
            selected = selectedRegion.value == region,
        )
    }
}

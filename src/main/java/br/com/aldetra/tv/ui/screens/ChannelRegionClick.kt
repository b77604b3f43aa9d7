/*
 * Click handler that makes its region the selected one in the shared state.
 */
package br.com.aldetra.tv.ui.screens

import androidx.compose.runtime.MutableState

internal class ChannelRegionClick(
    private val region: String,
    private val selectedRegion: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        selectedRegion.value = region
    }
}

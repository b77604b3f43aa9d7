package br.com.aldetra.tv.ui.screens

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.rememberScrollState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import br.com.aldetra.tv.core.CodecPreference
import br.com.aldetra.tv.repository.TechnicalSettings
import br.com.aldetra.tv.ui.AppViewModel
import br.com.aldetra.tv.ui.components.FocusButton
import br.com.aldetra.tv.ui.components.TvSettingToggle

/**
 * One button per CodecPreference entry, in declaration order. The selected one is whichever equals
 * the stored codec.
 */
@Composable private fun ColumnScope.CodecSelectionRow(model: AppViewModel, state: State<TechnicalSettings>) {
    // The row scrolls horizontally so every codec stays reachable when the buttons exceed the
    // screen width.
    Row(
        Modifier
            .fillMaxWidth()
            .horizontalScroll(rememberScrollState()),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top
    ) {
        CodecPreference.entries.forEach { codec ->
            val onCodecClick = remember(model, state, codec) {
                { model.updateSettings(state.value.copy(codec = codec)) }
            }
            FocusButton(
                codec.name,
                onCodecClick,
                selected = state.value.codec == codec
            )
        }
    }
}

@Composable private fun LazyItemScope.FallbackRegionalSetting(model: AppViewModel, state: State<TechnicalSettings>) {
    val checked = state.value.allowRegionalFallback
    // The lambda reads state.value when the toggle fires, not when it is remembered, so each
    // change copies the latest settings and keeps fields changed since by other toggles. Passing
    // the State instead of its value keeps the remember keys stable across recompositions.
    val onFallbackChange = remember(model, state) {
        { value: Boolean -> model.updateSettings(state.value.copy(allowRegionalFallback = value)) }
    }
    TvSettingToggle("Fallback regional", "Se a sua região falhar, permite utilizar outra afiliada disponível.", checked, onCheckedChange = onFallbackChange)
}

@Composable private fun LazyItemScope.AutoFailoverSetting(model: AppViewModel, state: State<TechnicalSettings>) {
    val checked = state.value.autoFailover
    val onFailoverChange = remember(model, state) {
        { value: Boolean -> model.updateSettings(state.value.copy(autoFailover = value)) }
    }
    // Same read-at-change pattern as the regional fallback toggle, so earlier edits to other
    // fields are not overwritten.
    TvSettingToggle("Failover automático", "Troca de variante quando a transmissão realmente falha.", checked, onCheckedChange = onFailoverChange)
}

@Composable private fun LazyItemScope.AutoUpgradeSetting(model: AppViewModel, state: State<TechnicalSettings>) {
    val checked = state.value.autoUpgrade
    val onUpgradeChange = remember(model, state) {
        { value: Boolean -> model.updateSettings(state.value.copy(autoUpgrade = value)) }
    }
    TvSettingToggle(
        "Retornar à qualidade superior",
        "Após estabilização e cooldown, tenta voltar à variante preferida.",
        checked,
        onCheckedChange = onUpgradeChange
    )
}

@Composable private fun LazyItemScope.ManualQualityDowngradeSetting(model: AppViewModel, state: State<TechnicalSettings>) {
    val checked = state.value.manualQualityCanDowngrade
    val onManualQualityChange = remember(model, state) {
        { value: Boolean -> model.updateSettings(state.value.copy(manualQualityCanDowngrade = value)) }
    }
    TvSettingToggle(
        "Reduzir qualidade em seleção manual",
        "Permite fallback para resolução inferior se a variante escolhida falhar.",
        checked,
        onCheckedChange = onManualQualityChange
    )
}

@Composable private fun LazyItemScope.CircularZappingSetting(model: AppViewModel, state: State<TechnicalSettings>) {
    val checked = state.value.circularZapping
    val onCircularZappingChange = remember(model, state) {
        { value: Boolean -> model.updateSettings(state.value.copy(circularZapping = value)) }
    }
    TvSettingToggle(
        "Zapping circular",
        "Ao chegar no último canal, continua novamente pelo primeiro.",
        checked,
        onCheckedChange = onCircularZappingChange
    )
}

@Composable private fun LazyItemScope.ShowQualitySetting(model: AppViewModel, state: State<TechnicalSettings>) {
    val checked = state.value.showQuality
    val onQualityOverlayChange = remember(model, state) {
        { value: Boolean -> model.updateSettings(state.value.copy(showQuality = value)) }
    }
    // This toggle passes a null description, unlike the others.
    TvSettingToggle("Mostrar qualidade no overlay", null, checked, onCheckedChange = onQualityOverlayChange)
}

package br.com.aldetra.tv.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavHostController

import br.com.aldetra.tv.database.ChannelVariantEntity
import br.com.aldetra.tv.ui.AppViewModel

// One editor row per variant of the channel.
internal fun variantItemContent(
    items: List<ChannelVariantEntity>,
    vm: AppViewModel,
    nav: NavHostController,
    isMyTvVirtual: Boolean,
): @Composable LazyItemScope.(index: Int) -> Unit = { index ->
    val variant = items[index]
    VariantEditorRow(vm, nav, variant, !isMyTvVirtual)
}

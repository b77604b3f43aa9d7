package br.com.aldetra.tv.ui.screens

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import br.com.aldetra.tv.database.CanonicalChannelEntity
import br.com.aldetra.tv.database.EpgProgramEntity
import br.com.aldetra.tv.ui.AppViewModel
import br.com.aldetra.tv.ui.components.TvListItem

@Composable
private fun HomeChannelListRow(
    vm: AppViewModel,
    channel: CanonicalChannelEntity,
    title: String,
    logoUrl: String,
    channelNumber: Int?,
    onClick: () -> Unit,
    onLongClick: () -> Unit,
) {
    // Current and next programme of the channel, loaded again whenever the channel changes
    val epg by produceState(Pair<EpgProgramEntity?, EpgProgramEntity?>(null, null), channel.id) {
        // Until this returns, the row keeps its previous value: two nulls on first composition, or
        // the earlier channel's programmes after channel.id changes.
        value = vm.container.library.currentAndNext(channel.id)
    }
    // Only the current programme is used; no programme or a null title gives the fallback text,
    // including while loading.
    val subtitle = epg.first?.title?.let { "Agora: $it" } ?: "Sem programação no momento"
    TvListItem(
        title = title,
        subtitle = subtitle,
        logoUrl = logoUrl,
        modifier = Modifier.fillMaxWidth(),
        minHeight = 92.dp,
        label = channelNumber?.let { "Canal $it" },
        onClick = onClick,
        onLongClick = onLongClick,
    )
}

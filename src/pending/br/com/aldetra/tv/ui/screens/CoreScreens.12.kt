package br.com.aldetra.tv.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController
import br.com.aldetra.tv.database.CanonicalChannelEntity
import br.com.aldetra.tv.database.ChannelCustomizationEntity
import br.com.aldetra.tv.ui.AppViewModel
import br.com.aldetra.tv.ui.components.FocusButton
import br.com.aldetra.tv.ui.components.SectionTitle
import br.com.aldetra.tv.ui.components.TvPanel

// Lays out the action buttons, the recent, live, movie and series sections,
// and the rows that hold their items. The card size and horizontal padding
// follow the available width.
@Composable
fun BoxWithConstraintsScope.HomeScreenBoxContent(
    continueState: State<List<Any>>,
    favoritesState: State<List<Any>>,
    progressState: State<List<Any>>,
    historyState: State<List<Any>>,
    suggestionsState: State<List<Any>>,
    channelCustomizations: Map<Long, ChannelCustomizationEntity>,
    viewModel: AppViewModel,
    navController: NavHostController,
    recentItems: List<Any>,
    categoryName: String,
    liveChannels: List<CanonicalChannelEntity>,
    movies: List<Any>,
    series: List<Any>,
) {
    // The padding threshold (900dp) differs from the card-size threshold (1000dp). At maxWidth
    // 950dp, for example, the screen gets the wide 36dp padding but the smaller 220x154dp cards.
    val compactHome = maxWidth < 900.dp
    val homeHorizontalPadding = if (compactHome) 24.dp else 36.dp
    val homeVerticalPadding = 18.dp
    val mediaCardWidth = if (maxWidth < 1000.dp) 220.dp else 252.dp
    val mediaCardHeight = if (maxWidth < 1000.dp) 154.dp else 172.dp

    // The whole screen scrolls vertically, so the rows inside are horizontal LazyRows or plain
    // Columns. A vertical lazy list can't be measured inside verticalScroll.
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState())
            .padding(horizontal = homeHorizontalPadding, vertical = homeVerticalPadding),
    ) {
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
            FocusButton("Assistir TV", onClick = { navController.navigateToLiveTv() })
            FocusButton("Abrir guia", onClick = { navController.navigateToGuide() })
            FocusButton("Buscar", onClick = { navController.navigateToSearch() })
        }
        // This section is gated on continueState only. When that list is empty, the title and row
        // are dropped even if recentItems has entries.
        if (continueState.value.isNotEmpty()) {
            SectionTitle("Continuar / recentes")
            LazyRow(
                horizontalArrangement = Arrangement.spacedBy(14.dp),
            ) {
                recentsRow(
                    continueState = continueState,
                    channelCustomizations = channelCustomizations,
                    progressState = progressState,
                    favoritesState = favoritesState,
                    historyState = historyState,
                    viewModel = viewModel,
                    cardHeight = mediaCardHeight,
                    cardWidth = mediaCardWidth,
                    navController = navController,
                    recentItems = recentItems,
                    categoryName = categoryName,
                    suggestionsState = suggestionsState,
                )
            }
        }
        SectionTitle("TV ao vivo")
        if (liveChannels.isEmpty()) {
            TvPanel(Modifier.fillMaxWidth()) { Text("Atualize uma playlist Xtream ou M3U para carregar os canais.", color = Color.White, style = MaterialTheme.typography.titleMedium) }
        } else {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // This is a plain Column, capped at the first 8 channels, because it sits inside
                // the scrolling parent.
                liveChannels.take(8).forEach { channel ->
                    val info = channelCustomizations[channel.id]
                    // Each field falls back to the channel's own value separately. A customization
                    // with only customName set still uses the channel's logo and number.
                    HomeChannelListRow(
                        viewModel = viewModel,
                        entity = channel,
                        customName = info?.customName ?: channel.displayName,
                        customLogoUrl = info?.customLogoUrl ?: channel.logoUrl,
                        customNumber = info?.customNumber ?: channel.channelNumber,
                        onClick = { navController.openChannel(channel, categoryName) },
                        onLongClick = { navController.openChannelDetails(channel) },
                    )
                }
            }
            // The button appears only when channels were cut off. Exactly 8 channels show no
            // button; 9 show 8 rows plus the button.
            if (liveChannels.size > 8) {
                Spacer(Modifier.height(8.dp))
                FocusButton("Ver todos os canais", onClick = { navController.navigateToAllChannels() })
            }
        }
        // Unlike the recents section, the movie and series titles and rows are always shown, even
        // when their lists are empty.
        SectionTitle("Filmes")
        LazyRow(
            horizontalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            moviesRow(
                movies = movies,
                cardHeight = mediaCardHeight,
                navController = navController,
            )
        }
        SectionTitle("Séries")
        LazyRow(
            horizontalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            seriesRow(
                series = series,
                cardHeight = mediaCardHeight,
                navController = navController,
            )
        }
        Spacer(Modifier.height(48.dp))
    }
}

/*
 * Renders one watch-history entry as a focusable card inside a lazy list. The card first shows the
 * stored image URL. It then swaps in a fresher one, looked up by entry type in the channel, movie,
 * series and library sources, and repeats the lookup whenever those sources change. Movies and
 * episodes are drawn as posters, and a click opens the player route that matches the type.
 */
package br.com.aldetra.tv.ui.screens

import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.Dp
import androidx.navigation.NavHostController
import br.com.aldetra.tv.database.CanonicalChannelEntity
import br.com.aldetra.tv.database.ChannelCustomizationEntity
import br.com.aldetra.tv.database.SeriesItemEntity
import br.com.aldetra.tv.database.VodItemEntity
import br.com.aldetra.tv.database.WatchHistoryEntity
import br.com.aldetra.tv.ui.AppViewModel
import br.com.aldetra.tv.ui.Routes
import br.com.aldetra.tv.ui.components.TvCard

/**
 * The list sources are held as State, so each .value read inside invoke ties the card to changes
 * in that list.
 */
class HomeItemContent(
    private val items: List<WatchHistoryEntity>,
    private val customById: Map<String, ChannelCustomizationEntity>,
    private val virtualMyTvChannels: State<List<CanonicalChannelEntity>>,
    private val live: State<List<CanonicalChannelEntity>>,
    private val movies: State<List<VodItemEntity>>,
    private val vm: AppViewModel,
    private val posterCard: Dp,
    private val liveCard: Dp,
    private val nav: NavHostController,
    private val myTvMembership: List<String>,
    private val myTvKey: String,
    private val seriesList: State<List<SeriesItemEntity>>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // index must lie within items, or this lookup throws.
        val entry = items[index]
        val dbImageUrl = entry.imageUrl

        // The keys are compared by equality, so a change to the entry id, any list or customById
        // restarts the lookup.
        val imageUrl by produceState(
            initialValue = dbImageUrl,
            key1 = entry.id,
            key2 = Triple(live.value, virtualMyTvChannels.value, movies.value),
            key3 = Pair(seriesList.value, customById)
        ) {
            value = when (entry.type) {
                "LIVE" -> {
                    // The custom logo wins, then the My TV virtual channel, then the live list,
                    // then the stored URL. A customization whose logo is null falls through to the
                    // next source.
                    customById[entry.itemId]?.customLogoUrl
                        ?: virtualMyTvChannels.value.firstOrNull { it.id == entry.itemId }?.logoUrl
                        ?: live.value.firstOrNull { it.id == entry.itemId }?.logoUrl
                        ?: entry.imageUrl
                }
                "VOD" -> {
                    movies.value.firstOrNull { it.id == entry.itemId }?.streamIcon ?: entry.imageUrl
                }
                "EPISODE" -> {
                    // The series cover is preferred over the episode's own image, and a missing
                    // episode skips the series lookup.
                    val episode = vm.container.library.episode(entry.itemId)
                    val series = episode?.let { vm.container.library.seriesItem(it.seriesId) }
                    series?.cover ?: episode?.imageUrl ?: entry.imageUrl
                }
                else -> entry.imageUrl
            }
        }

        val isVod = entry.type == "VOD" || entry.type == "EPISODE"
        // Episodes count as posters, so movies and episodes use posterCard width at 2:3 and
        // everything else uses liveCard width at 16:9.
        TvCard(
            title = entry.title,
            subtitle = when (entry.type) {
                "LIVE" -> "TV ao vivo"
                "VOD" -> "Filme"
                "EPISODE" -> "Série"
                else -> entry.type
            },
            imageUrl = imageUrl,
            modifier = Modifier.width(if (isVod) posterCard else liveCard),
            aspectRatio = if (isVod) 2f / 3f else 16f / 9f,
            null,
            imageContentScale = ContentScale.Fit,
            focusable = true,
            onClick = remember(entry, nav, myTvMembership, myTvKey) {
                {
                    // Unknown types ignore the click. A live channel passes myTvKey only when its
                    // id is in myTvMembership, otherwise null.
                    when (entry.type) {
                        "LIVE" -> nav.navigate(
                            Routes.player(entry.itemId, if (entry.itemId in myTvMembership) myTvKey else null)
                        )
                        "VOD" -> nav.navigate(Routes.vodPlayer(entry.itemId))
                        "EPISODE" -> nav.navigate(Routes.episodePlayer(entry.itemId))
                    }
                }
            }
        )
    }
}

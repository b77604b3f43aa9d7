/*
 * An immutable snapshot of the player: its status, the channel and variant it is on, the item and
 * the error.
 */
package br.com.aldetra.tv.player

import br.com.aldetra.tv.core.PlaybackType
import br.com.aldetra.tv.database.ChannelVariantEntity

/**
 * Every field has a default, so the no-argument constructor gives an idle live state with nothing
 * selected.
 */
data class SmartPlayerState(
    val status: PlayerStatus = PlayerStatus.Idle,
    val logicalChannelId: String? = null,
    val title: String? = null,
    val currentVariant: ChannelVariantEntity? = null,
    val playbackType: PlaybackType = PlaybackType.LIVE,
    val itemId: String? = null,
    val lastError: String? = null,
    val startedAt: Long? = null,
)

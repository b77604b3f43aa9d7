/*
 * Stores one row per raw channel variant of a logical channel on a server. Each row holds the
 * declared stream attributes, user flags, observed media fields that start as null, and health
 * counters that start at a score of 100 with no failures.
 */
package br.com.aldetra.tv.database

import androidx.room.Entity
import androidx.room.Index

/**
 * The composite key lets each raw channel appear only once per logical channel and server. The id
 * field is not part of that key.
 */
@Entity(
    tableName = "channel_variants",
    primaryKeys = ["serverId", "logicalChannelId", "rawChannelId"],
    indices = [Index("serverId", "logicalChannelId"), Index("streamId")]
)
data class ChannelVariantEntity(
    val id: Long = 0,
    val serverId: String,
    val logicalChannelId: String,
    val rawChannelId: Long,
    val streamId: Int,
    val sourceName: String,
    val region: String?,
    val resolutionClass: String,
    val codec: String,
    val fps: Int?,
    val isBackup: Boolean,
    val isEnabled: Boolean = true,
    val isPrimary: Boolean = false,
    val manualPriority: Int = 0,
    val containerExtension: String?,
    val observedWidth: Int? = null,
    val observedHeight: Int? = null,
    val observedCodec: String? = null,
    val observedFps: Float? = null,
    val observedBitrate: Long? = null,
    val healthScore: Int = 100,
    val failureCount: Int = 0,
    val lastFailureAt: Long? = null,
    val lastSuccessAt: Long? = null,
)

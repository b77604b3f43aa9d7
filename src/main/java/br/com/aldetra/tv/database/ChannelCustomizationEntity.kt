package br.com.aldetra.tv.database

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * User-facing overrides applied on top of raw/mapped data without touching the original
 * ChannelVariantEntity / CanonicalChannelEntity rows. Scoped per profile.
 *
 * [preferredVariantId] pins this channel to a specific variant (stream).
 */
@Entity(
    tableName = "channel_customizations",
    indices = [
        Index(value = ["profileId", "logicalChannelId"], unique = true)
    ]
)
data class ChannelCustomizationEntity(
    @PrimaryKey(autoGenerate = true)
    val id: Long = 0,

    val profileId: String,
    val logicalChannelId: String,

    val customName: String? = null,
    val customLogoUrl: String? = null,
    val hidden: Boolean = false,

    val regionOverride: String? = null,
    val qualityOverride: String? = null,
    val codecOverride: String? = null,
    val preferredVariantId: Long? = null,

    // EPG identity override.
    val epgChannelIdOverride: String? = null,

    // Custom channel number; null means no override.
    val customNumber: Int? = null
)

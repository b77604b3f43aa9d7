/*
 * Bundles quality, codec, failover, overlay, zapping and startup options into one immutable value,
 * with a default for each field so that a constructor call with no arguments gives a complete set.
 */
package br.com.aldetra.tv.repository

import br.com.aldetra.tv.core.CodecPreference
import br.com.aldetra.tv.core.QualityPreference

/**
 * By default quality and codec are AUTO, the overlay is 5, startup is LIVE and all Boolean flags
 * are true; because every field is a val, a change needs copy(), which leaves the original
 * unchanged.
 */
data class TechnicalSettings(
    val quality: QualityPreference = QualityPreference.AUTO,
    val codec: CodecPreference = CodecPreference.AUTO,
    val allowRegionalFallback: Boolean = true,
    val autoFailover: Boolean = true,
    val autoUpgrade: Boolean = true,
    val manualQualityCanDowngrade: Boolean = true,
    val overlaySeconds: Int = 5,
    val showChannelNumber: Boolean = true,
    val showQuality: Boolean = true,
    val circularZapping: Boolean = true,
    val autoplayNextEpisode: Boolean = true,
    val showOptionalUpdatesAutomatically: Boolean = true,
    val startupDestination: StartupDestination = StartupDestination.LIVE,
    val hideBlockedContent: Boolean = true,
)

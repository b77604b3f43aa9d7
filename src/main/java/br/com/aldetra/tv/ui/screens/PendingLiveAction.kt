/*
 * Describes a live-playback request for one channel in one of two forms, both carrying the
 * channelId.
 */
package br.com.aldetra.tv.ui.screens

import br.com.aldetra.tv.core.QualityPreference

internal sealed interface PendingLiveAction {
    val channelId: String

    data class Auto(
        override val channelId: String,
        val quality: QualityPreference? = null
    ) : PendingLiveAction

    /**
     * Picks one exact variant by its id rather than a quality preference.
     */
    data class Variant(
        override val channelId: String,
        val variantId: Long
    ) : PendingLiveAction
}

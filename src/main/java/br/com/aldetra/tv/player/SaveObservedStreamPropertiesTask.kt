/*
 * Records the width, height, codec, frame rate and bitrate measured during playback onto a copy of
 * a channel variant, writes that copy through the live DAO, and then makes it the controller's
 * current variant in its state.
 */
package br.com.aldetra.tv.player

import androidx.media3.common.Format
import androidx.media3.common.VideoSize

import br.com.aldetra.tv.database.ChannelVariantEntity

import kotlinx.coroutines.CoroutineScope

internal class SaveObservedStreamPropertiesTask(
    private val variant: ChannelVariantEntity,
    private val videoSize: VideoSize,
    private val format: Format?,
    private val controller: SmartPlayerController,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // Store the measured stream properties on the variant, keeping only positive values
        val updated = variant.copy(
            observedWidth   = videoSize.width.takeIf { it > 0 },
            observedHeight  = videoSize.height.takeIf { it > 0 },
            observedCodec   = format?.sampleMimeType,
            observedFps     = format?.frameRate?.takeIf { it > 0 },
            observedBitrate = format?.bitrate?.toLong()?.takeIf { it > 0 },
        )
        controller.db.liveDao().updateVariant(updated)
        // Copying the current state changes only currentVariant, so all other state fields keep
        // their values.
        controller._state.value = controller._state.value.copy(currentVariant = updated)
    }
}

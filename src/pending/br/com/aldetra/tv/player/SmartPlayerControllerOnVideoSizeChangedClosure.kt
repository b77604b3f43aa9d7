package br.com.aldetra.tv.player

import androidx.media3.common.Format
import androidx.media3.common.VideoSize

import br.com.aldetra.tv.database.ChannelVariantEntity

import kotlinx.coroutines.CoroutineScope

internal class SmartPlayerControllerOnVideoSizeChangedClosure(
    private val variant: ChannelVariantEntity,
    private val videoSize: VideoSize,
    private val format: Format?,
    private val controller: SmartPlayerController,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // Store the measured stream properties on the variant, keeping only positive values
        val updated = variant.copy(
            width    = videoSize.width.takeIf { it > 0 },
            height   = videoSize.height.takeIf { it > 0 },
            codec    = format?.sampleMimeType,
            fps      = format?.frameRate?.takeIf { it > 0 },
            bitrate  = format?.bitrate?.toLong()?.takeIf { it > 0 },
        )
        controller.db.liveDao().updateVariant(updated)
        controller._state.value = controller._state.value.copy(currentVariant = updated)
    }
}

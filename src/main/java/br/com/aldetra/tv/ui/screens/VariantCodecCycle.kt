package br.com.aldetra.tv.ui.screens

import br.com.aldetra.tv.core.VideoCodec
import br.com.aldetra.tv.database.ChannelVariantEntity
import br.com.aldetra.tv.ui.AppViewModel
import kotlinx.coroutines.CoroutineScope

// Moves the variant to the next video codec, wrapping around; unparsable values count as UNKNOWN.
internal class VariantCodecCycle(
  private val vm: AppViewModel,
  private val v: ChannelVariantEntity
) : suspend (CoroutineScope) -> Unit {
  override suspend operator fun invoke(scope: CoroutineScope) {
    val values = VideoCodec.entries
    val current: VideoCodec = runCatching { VideoCodec.valueOf(v.codec) }.getOrDefault(VideoCodec.UNKNOWN)
    val next = values[(values.indexOf(current) + 1) % values.size]
    vm.container.library.updateVariant(v.copy(codec = next.name))
  }
}

/*
 * Renders one stream variant as a VariantMenuButton. The button is marked current when the
 * variant's id matches currentVariantId, and clicking it reports that id through
 * ChannelVariantClick.
 */
package br.com.aldetra.tv.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import br.com.aldetra.tv.database.ChannelVariantEntity

class ChannelVariantContent(
    private val items: List<ChannelVariantEntity>,
    private val currentVariantId: Long?,
    private val onVariant: (Long) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
        val variant = items[i]
        // A null or blank region falls back to "Nacional".
        val cat =
            variant.region?.takeIf { region -> region.isNotBlank() } ?: "Nacional"
        val current = currentVariantId == variant.id
        // Joins the region, any non-null quality and codec labels, and then the health label with
        // " · ". For example, region "SP" with quality "HD" and no codec gives "SP · HD · "
        // followed by the health label.
        val meta =
            listOfNotNull(qualityBadgeLabel(variant), codecBadgeLabel(variant)).let { badges ->
                listOf(cat) + badges + healthLabel(variant.healthScore)
            }.joinToString(" · ")
        // A blank source name falls back to "Fonte " plus the stream id.
        val name = variant.sourceName.ifBlank { null }
            ?: "Fonte ${variant.streamId}"
        val onClick = remember(onVariant, variant) { ChannelVariantClick(onVariant, variant) }
        VariantMenuButton(
            name = name,
            meta = meta,
            current = current,
            onClick = onClick,
        )
    }
}

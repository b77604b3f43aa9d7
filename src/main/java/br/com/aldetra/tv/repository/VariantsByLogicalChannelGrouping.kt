/*
 * Exposes channel variants as a Grouping keyed by logicalChannelId, so Grouping operations such as
 * eachCount or fold can aggregate them per logical channel.
 */
package br.com.aldetra.tv.repository

import br.com.aldetra.tv.database.ChannelVariantEntity

class VariantsByLogicalChannelGrouping(
    private val source: Iterable<ChannelVariantEntity>,
) : Grouping<ChannelVariantEntity, String> {

    override fun sourceIterator(): Iterator<ChannelVariantEntity> =
        source.iterator()

    override fun keyOf(element: ChannelVariantEntity): String = element.logicalChannelId
}

package br.com.aldetra.tv.sync

import br.com.aldetra.tv.database.RawLiveChannelEntity

/** Ordena canais ao vivo brutos pelo id. */
class RawLiveChannelIdComparator : Comparator<RawLiveChannelEntity> {
    override fun compare(a: RawLiveChannelEntity, b: RawLiveChannelEntity): Int =
        compareValues(a.id, b.id)
}

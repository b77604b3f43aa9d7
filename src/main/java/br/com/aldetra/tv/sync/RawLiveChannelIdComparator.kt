package br.com.aldetra.tv.sync

import br.com.aldetra.tv.database.RawLiveChannelEntity

/** Ordena canais ao vivo brutos pelo id. */
class RawLiveChannelIdComparator<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int =
        compareValues((a as RawLiveChannelEntity).id, (b as RawLiveChannelEntity).id)
}

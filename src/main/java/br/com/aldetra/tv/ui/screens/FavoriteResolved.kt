package br.com.aldetra.tv.ui.screens

import br.com.aldetra.tv.database.CanonicalChannelEntity
import br.com.aldetra.tv.database.SeriesItemEntity
import br.com.aldetra.tv.database.VodItemEntity

internal sealed class FavoriteResolved {
    data class Live(val v: CanonicalChannelEntity) : FavoriteResolved()
    data class Vod(val v: VodItemEntity) : FavoriteResolved()
    data class Series(val v: SeriesItemEntity) : FavoriteResolved()
}

/*
 * Wraps exactly one of three stored entity kinds, a live channel, a movie or a series, in one
 * value.
 */
package br.com.aldetra.tv.ui.screens

import br.com.aldetra.tv.database.CanonicalChannelEntity
import br.com.aldetra.tv.database.SeriesItemEntity
import br.com.aldetra.tv.database.VodItemEntity

/**
 * Sealed, so a when over its three cases needs no else branch.
 */
internal sealed class FavoriteResolved {
    data class Live(val channel: CanonicalChannelEntity) : FavoriteResolved()
    data class Vod(val movie: VodItemEntity) : FavoriteResolved()
    data class Series(val series: SeriesItemEntity) : FavoriteResolved()
}

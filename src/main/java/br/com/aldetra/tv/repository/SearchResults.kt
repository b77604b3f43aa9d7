/*
 * Groups search hits into four separate lists by kind: canonical channels, VOD movies, series
 * items and EPG programs.
 */
package br.com.aldetra.tv.repository

import br.com.aldetra.tv.database.CanonicalChannelEntity
import br.com.aldetra.tv.database.EpgProgramEntity
import br.com.aldetra.tv.database.SeriesItemEntity
import br.com.aldetra.tv.database.VodItemEntity

data class SearchResults(
    val channels: List<CanonicalChannelEntity>,
    val movies: List<VodItemEntity>,
    val series: List<SeriesItemEntity>,
    val programs: List<EpgProgramEntity>,
)

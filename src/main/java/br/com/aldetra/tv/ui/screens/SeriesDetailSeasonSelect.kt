package br.com.aldetra.tv.ui.screens

import androidx.compose.runtime.MutableIntState

internal class SeriesDetailSeasonSelect(
    private val seasonNumber: Int,
    private val season: MutableIntState,
) : () -> Unit {
    /**
     * seasonNumber is fixed when this is created, and each call writes it into season.
     */
    override fun invoke() { season.intValue = seasonNumber }
}

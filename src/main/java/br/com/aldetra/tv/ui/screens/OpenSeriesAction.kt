/*
 * Callback that navigates the captured controller to the series detail route for the captured
 * series' id; SearchSeriesItemContent builds one per row.
 */
package br.com.aldetra.tv.ui.screens

import androidx.navigation.NavHostController

import br.com.aldetra.tv.database.SeriesItemEntity
import br.com.aldetra.tv.ui.Routes

internal class OpenSeriesAction(
    private val nav: NavHostController,
    private val series: SeriesItemEntity,
) : () -> Unit {
    override fun invoke() {
        nav.navigate(Routes.seriesDetail(series.id))
    }
}

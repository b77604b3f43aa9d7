/*
 * Click handler that navigates to the series detail route built from the series id each time it is
 * invoked.
 */
package br.com.aldetra.tv.ui.screens

import androidx.navigation.NavHostController
import br.com.aldetra.tv.database.SeriesItemEntity
import br.com.aldetra.tv.ui.Routes

internal class HomeSeriesClick(
    private val nav: NavHostController,
    private val series: SeriesItemEntity,
) : () -> Unit {
    override fun invoke() = nav.navigate(Routes.seriesDetail(series.id))
}

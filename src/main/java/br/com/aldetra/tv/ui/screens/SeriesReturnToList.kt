/*
 * When invoked, forwards the panel and pendingListFocus state holders to seriesScreenReturnToList.
 */
package br.com.aldetra.tv.ui.screens

internal class SeriesReturnToList(
    private val panel: androidx.compose.runtime.MutableState<br.com.aldetra.tv.ui.screens.CatalogSidePanel>,
    private val pendingListFocus: androidx.compose.runtime.MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() = seriesScreenReturnToList(panel, pendingListFocus)
}

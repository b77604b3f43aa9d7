package br.com.aldetra.tv.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController
import br.com.aldetra.tv.ui.components.EmptyState
import br.com.aldetra.tv.ui.components.LoadingState
import br.com.aldetra.tv.ui.theme.AppColors
import kotlinx.coroutines.CoroutineScope

// Content of the series screen's width-constrained box: the side panel, the
// loading and empty states, and the series list.
@Composable
fun seriesScreenContent(
    seriesList: List<SeriesItemEntity>,
    seriesListState: androidx.compose.foundation.lazy.LazyListState,
    selectedCategory: String,
    selectedSeries: androidx.compose.runtime.MutableState<SeriesItemEntity?>,
    lastSeriesIndex: androidx.compose.runtime.MutableIntState,
    seriesIndex: androidx.compose.runtime.MutableIntState,
    filterState: androidx.compose.runtime.MutableState<Boolean>,
    navController: NavHostController,
    sidePanel: androidx.compose.runtime.MutableState<CatalogSidePanel>,
    categoryListState: androidx.compose.foundation.lazy.LazyListState,
    selectedIds: Set<String>,
    focusedCategory: androidx.compose.runtime.MutableState<String>,
    categories: List<String>,
    categoryFocus: FocusRequester,
    categoryFocused: androidx.compose.runtime.MutableState<Boolean>,
    contentFocused: androidx.compose.runtime.MutableState<Boolean>,
    categoryLoaded: androidx.compose.runtime.MutableState<Boolean>,
    searchActive: androidx.compose.runtime.MutableState<Boolean>,
    lettersListState: androidx.compose.foundation.lazy.LazyListState,
    letters: List<String>,
    scope: CoroutineScope,
    selectedLetter: String,
    lettersFocus: FocusRequester,
    seriesState: State<CatalogUiState<SeriesItemEntity>>,
    readyState: androidx.compose.runtime.MutableState<Boolean>,
    seriesFocus: FocusRequester,
    seriesFocusedItem: androidx.compose.runtime.MutableState<SeriesItemEntity?>,
    boxScope: androidx.compose.foundation.layout.BoxWithConstraintsScope
) {
    // Narrow and wide layouts switch at the same 900dp width used for the category panel.
    val sidePad = if (boxScope.maxWidth < 900.dp) 22.dp else 28.dp
    val lettersW = if (boxScope.maxWidth < 900.dp) 88.dp else 104.dp
    Row(
        modifier = Modifier.fillMaxSize(),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top
    ) {
        // The panel width follows the whole box width, not the space left in the row.
        val maxCatW = boxScope.maxWidth
        val catW = when {
            // Below 600dp the category panel takes 88% of the width. At 500dp it is 440dp, and the
            // weighted list gets the remaining 60dp.
            maxCatW < 600.dp -> maxCatW * 0.88f
            maxCatW < 900.dp -> 240.dp
            else -> 292.dp
        }

        // At most one side panel is shown. With any other value, the list's weight gives it the
        // full row.
        if (sidePanelOf(sidePanel) == CatalogSidePanel.CATEGORIES) {
            Surface(
                modifier = Modifier
                    .width(catW)
                    .fillMaxHeight()
                    .padding(start = sidePad, top = 12.dp, end = 10.dp, bottom = 12.dp),
                color = AppColors.surfaceAlt
            ) {
                categoriesPanelContent(
                    categoryListState, selectedIds, focusedCategory, selectedSeries, categories, categoryFocus, categoryFocused, sidePanel, contentFocused, categoryLoaded, searchActive,
                )
            }
        } else if (sidePanelOf(sidePanel) == CatalogSidePanel.LETTERS) {
            Surface(
                modifier = Modifier
                    .width(lettersW)
                    .fillMaxHeight()
                    .padding(start = sidePad, top = 12.dp, end = 8.dp, bottom = 12.dp),
                color = AppColors.surfaceAlt
            ) {
                lettersPanelContent(
                    lettersListState, letters, seriesList, selectedSeries, scope, seriesListState, selectedLetter, lettersFocus, sidePanel, contentFocused,
                )
            }
        }

        // The series state must report loaded and the ready flag must be set; a loaded state alone
        // still shows the spinner.
        val seriesLoaded = readSeriesUiState(seriesState).loaded && isSeriesReady(readyState)
        // Branch order matters: series loading is checked before category loading, and the empty
        // message appears only once both are done.
        when {
            // Every branch uses weight(1f), so the loading, empty and list views fill whatever
            // width the side panel leaves.
            !seriesLoaded -> Box(Modifier.weight(1f).fillMaxHeight()) { LoadingState("Carregando séries...") }
            !isCategoryLoaded(categoryLoaded) -> Box(Modifier.weight(1f).fillMaxHeight()) { LoadingState("Carregando categoria...") }
            seriesList.isEmpty() -> Box(Modifier.weight(1f).fillMaxHeight(), contentAlignment = Alignment.Center) {
                EmptyState("Nenhuma série", "O servidor não retornou séries para esta seleção.", "Categorias") {
                    clearSidePanel(sidePanel)
                }
            }
            else -> LazyColumn(
                modifier = Modifier.weight(1f).fillMaxHeight(),
                state = seriesListState,
                contentPadding = PaddingValues(
                    start = if (sidePanelOf(sidePanel) == CatalogSidePanel.NONE) sidePad else 6.dp,
                    top = 14.dp,
                    end = sidePad,
                    bottom = 14.dp,
                ),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // The LazyColumn's own scope is passed so the helper can add items to this list.
                seriesListContent(
                    seriesList, selectedCategory, seriesFocus, selectedSeries, lastSeriesIndex, seriesListState, seriesIndex, filterState, navController, seriesFocusedItem, sidePanel, this
                )
            }
        }
    }
}

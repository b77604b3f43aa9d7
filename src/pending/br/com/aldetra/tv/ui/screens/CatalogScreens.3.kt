package br.com.aldetra.tv.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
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

// Content of the movies browser's box: the side panel (categories or letters),
// then the list, loading or empty state.
@Composable
fun BoxWithConstraintsScope.moviesBoxContent(
    movies: List<VodItemEntity>,
    listState: LazyListState,
    selectedCategory: String,
    focusedItem: MutableState<Int>,
    firstVisible: MutableIntState,
    scrollTarget: MutableIntState,
    scrollRequested: MutableState<Boolean>,
    navController: NavHostController,
    sidePanel: MutableState<CatalogSidePanel>,
    categoriesListState: LazyListState,
    expandedIds: Set<String>,
    selectedLetter: MutableState<String>,
    categories: List<String>,
    categoriesFocus: FocusRequester,
    categoriesLoading: MutableState<Boolean>,
    panelFocused: MutableState<Boolean>,
    categoryLoaded: MutableState<Boolean>,
    categoryPanelOpen: MutableState<Boolean>,
    lettersListState: LazyListState,
    letters: List<String>,
    scope: CoroutineScope,
    letterCategory: String,
    lettersFocus: FocusRequester,
    catalogState: State<CatalogUiState<VodItemEntity>>,
    loadedFlag: MutableState<Boolean>,
    moviesFocus: FocusRequester,
    loadLessHint: MutableState<Boolean>,
) {
    // Shares the 900dp breakpoint with categoryPanelWidth, so padding, letter width and category
    // width all switch together.
    val panelCompact = maxWidth < 900.dp
    val leftPadding = if (panelCompact) 22.dp else 28.dp

    val letterPanelWidth = if (panelCompact) 88.dp else 104.dp
    // Below 600dp the categories panel is proportional. At 500dp it is 500 × 0.88 = 440dp, which
    // leaves about 60dp for the weighted list beside it.
    val categoryPanelWidth = when {
        maxWidth < 600.dp -> maxWidth * 0.88f
        maxWidth < 900.dp -> 240.dp
        else -> 292.dp
    }
    Row(
        modifier = Modifier.fillMaxSize(),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top,
    ) {
        // Any other value, such as NONE, renders no panel, and the list below gets the whole row.
        when (sidePanel.value) {
            CatalogSidePanel.CATEGORIES -> Surface(
                modifier = Modifier
                    .width(categoryPanelWidth)
                    .fillMaxHeight()
                    .padding(start = leftPadding, top = 12.dp, end = 10.dp, bottom = 12.dp),
                color = AppColors.surfaceAlt,
            ) {
                categoriesPanelContent(
                    categoriesListState,
                    expandedIds,
                    selectedLetter,
                    focusedItem,
                    categories,
                    categoriesFocus,
                    categoriesLoading,
                    sidePanel,
                    panelFocused,
                    categoryLoaded,
                    categoryPanelOpen,
                )
            }

            CatalogSidePanel.LETTERS -> Surface(
                modifier = Modifier
                    .width(letterPanelWidth)
                    .fillMaxHeight()
                    .padding(start = leftPadding, top = 12.dp, end = 8.dp, bottom = 12.dp),
                color = AppColors.surfaceAlt,
            ) {
                lettersPanelContent(
                    lettersListState,
                    letters,
                    movies,
                    focusedItem,
                    scope,
                    listState,
                    letterCategory,
                    lettersFocus,
                    sidePanel,
                    panelFocused,
                )
            }

            else -> Unit
        }

        // Full catalog loading wins whenever either flag is unset. Category loading shows only
        // once both are set but the category is not. So the two are never both true, and the label
        // picks exactly one.
        val showFullCatalogLoading = !catalogState.value.loaded || !loadedFlag.value
        val showCategoryLoading = catalogState.value.loaded && loadedFlag.value && !categoryLoaded.value

        if (showFullCatalogLoading || showCategoryLoading) {
            // weight(1f) gives every content branch whatever width the side panel leaves, so
            // loading, empty and list states occupy the same area.
            Box(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxHeight(),
                contentAlignment = Alignment.TopStart,
            ) {
                LoadingState(if (showFullCatalogLoading) "Carregando filmes..." else "Carregando categoria...")
            }
        } else if (movies.isEmpty()) {
            Box(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxHeight(),
                contentAlignment = Alignment.Center,
            ) {
                EmptyState(
                    title = "Nenhum filme",
                    message = "O servidor não retornou filmes para esta seleção.",
                    primaryAction = "Categorias",
                    onPrimaryAction = {
                        resetSidePanel(sidePanel)
                    },
                )
            }
        } else {
            // With a panel open, the panel's own end padding already separates it from the list,
            // so only 6dp is added here. With no panel, the list takes leftPadding so it lines up
            // with the screen edge.
            val startPadding = if (sidePanel.value == CatalogSidePanel.NONE) leftPadding else 6.dp
            LazyColumn(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxHeight(),
                state = listState,
                contentPadding = PaddingValues(
                    start = startPadding,
                    top = 14.dp,
                    end = leftPadding,
                    bottom = 14.dp,
                ),
                reverseLayout = false,
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // This passes the LazyColumn's own item scope, so lazyListContent adds its items
                // into this list.
                lazyListContent(
                    movies,
                    selectedCategory,
                    moviesFocus,
                    focusedItem,
                    firstVisible,
                    listState,
                    scrollTarget,
                    scrollRequested,
                    navController,
                    loadLessHint,
                    sidePanel,
                    this,
                )
            }
        }
    }
}

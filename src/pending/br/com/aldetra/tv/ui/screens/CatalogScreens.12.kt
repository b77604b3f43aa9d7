package br.com.aldetra.tv.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController
import br.com.aldetra.tv.database.SeriesCategoryEntity
import br.com.aldetra.tv.database.SeriesItemEntity
import br.com.aldetra.tv.database.ServerProfileEntity
import br.com.aldetra.tv.database.UserProfileEntity
import br.com.aldetra.tv.ui.AppViewModel
import br.com.aldetra.tv.ui.components.FocusButton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Series screen panels (categories, letters, items) with their item builders and handlers.
// Declared elsewhere in this file: parentalSessionKey, getPendingCategoryId, setPendingCategoryId,
// getSelectedCategoryId, getServerProfile, getUserProfile, setSidePanel, seriesLetterKey,
// requestCategory, selectCategory.

@Composable
private fun seriesScreenCategoryList(listState: LazyListState, lockedCategoryIds: Set<String>, selectedCategory: MutableState<String?>, lastCategoryId: MutableState<String?>, categories: List<SeriesCategoryEntity>, requester: FocusRequester, followRestoredFocus: MutableState<Boolean>, sidePanel: MutableState<CatalogSidePanel>, releaseFilterWarningPopup: MutableState<Boolean>, creditsPanelVisible: MutableState<Boolean>, lastRemoteAction: MutableState<Long>) {
    LazyColumn(Modifier.fillMaxSize().padding(10.dp), listState, contentPadding = PaddingValues(bottom = 16.dp), verticalArrangement = Arrangement.spacedBy(7.dp)) {
        item { seriesScreenCategoryHeader() }
        item(key = "all") {
            // "Todos" is selected and takes the focus while no category is chosen
            val noCategory = getSelectedCategoryId(selectedCategory) == null
            // Passing null requests the "no category" state. Focusing this row switches the side
            // panel to letters.
            FocusButton("Todos", { requestCategory(lockedCategoryIds, followRestoredFocus, selectedCategory, sidePanel, releaseFilterWarningPopup, creditsPanelVisible, lastCategoryId, lastRemoteAction, null) }, Modifier.fillMaxWidth(), selected = noCategory, focusRequester = if (noCategory) requester else null, onFocus = { setSidePanel(sidePanel, CatalogSidePanel.LETTERS) }, flattenChips = true)
        }
        items(categories, key = { it.categoryId }) { category ->
            val isSelected = getSelectedCategoryId(selectedCategory) == category.categoryId
            // Only the selected category gets the focus requester, so at most one category row
            // holds it.
            FocusButton(category.categoryName, { requestCategory(lockedCategoryIds, followRestoredFocus, selectedCategory, sidePanel, releaseFilterWarningPopup, creditsPanelVisible, lastCategoryId, lastRemoteAction, category.categoryId) }, Modifier.fillMaxWidth(), selected = isSelected, focusRequester = if (isSelected) requester else null, flattenChips = true)
        }
    }
}

@Composable
private fun seriesScreenLetterList(listState: LazyListState, letters: List<String>, seriesNames: List<String>, sidePanel: MutableState<CatalogSidePanel>, scope: CoroutineScope, itemListState: LazyListState, selectedLetter: String, requester: FocusRequester, followRestoredFocus: MutableState<Boolean>, lastRemoteAction: MutableState<Long>) {
    LazyColumn(Modifier.fillMaxSize().padding(8.dp), listState, contentPadding = PaddingValues(bottom = 12.dp), verticalArrangement = Arrangement.spacedBy(5.dp)) {
        item { seriesScreenLetterHeader() }
        items(letters, key = { seriesLetterKey(it) }) { letter ->
            FocusButton(letter, {
                scope.launch {
                    // Clearing this lets focus moves in the item list update the selected series
                    // again.
                    followRestoredFocus.value = false
                    val letterValue = letter.replace(".", "")
                    // "#" jumps to the first name starting with a digit. Any other letter, with
                    // dots removed, matches the first name with that prefix, ignoring case. With
                    // no match (index -1), nothing changes.
                    val target = if (letterValue == "#") seriesNames.indexOfFirst { it.firstOrNull()?.isDigit() == true } else seriesNames.indexOfFirst { it.startsWith(letterValue, ignoreCase = true) }
                    if (target >= 0) {
                        // Switches to the items panel before asking for focus, then scrolls the
                        // item list to the matched index.
                        setSidePanel(sidePanel, CatalogSidePanel.ITEMS)
                        requester.requestFocus()
                        itemListState.scrollToItem(target)
                    }
                }
            }, Modifier.fillMaxWidth(), selected = selectedLetter == letter, flattenChips = true)
        }
    }
}

@Composable
private fun seriesScreenItemList(listState: LazyListState, seriesItems: List<SeriesItemEntity>, restoredSeriesId: String, requester: FocusRequester, selectedSeriesId: MutableState<Any?>, detailFocusSignal: MutableIntState, detailListState: LazyListState, detailScrollIndex: MutableIntState, followRestoredFocus: MutableState<Boolean>, controller: NavHostController, creditsPanelVisible: MutableState<Boolean>, showHelperPopup: MutableState<Boolean>) {
    LazyColumn(Modifier.fillMaxSize().padding(8.dp), listState) {
        items(seriesItems, key = { it.id }) { series ->
            val selectedId = selectedSeriesId.value as? String
            // A season count of zero or below is shown as "S?".
            FocusButton("${series.cleanName} · ${if (series.totalSeasons <= 0) "S?" else series.totalSeasons} temporadas", {
                followRestoredFocus.value = false
                showHelperPopup.value = true
                controller.navigate(AppRoute.SeriesDetail(series.providerKey, series.id))
            }, Modifier.fillMaxWidth(), selected = selectedId == series.id, focusRequester = if (restoredSeriesId == series.id) requester else null, onFocus = {
                if (!followRestoredFocus.value) {
                    selectedSeriesId.value = series.id
                    // Bumped on every focus change, even to the same id, so observers of the
                    // signal always see a new value.
                    detailFocusSignal.intValue++
                }
            }, flattenChips = true)
        }
    }
}

private fun dismissPendingCategoryUnlock(pendingCategory: MutableState<String?>) { setPendingCategoryId(pendingCategory, null) }

private fun confirmPendingCategoryUnlock(pendingCategory: MutableState<String?>, serverProfile: State<ServerProfileEntity?>, model: AppViewModel, userProfile: State<UserProfileEntity?>, selectedCategory: MutableState<String?>, lastCategoryId: MutableState<String?>, sidePanel: MutableState<CatalogSidePanel>, releaseFilterWarningPopup: MutableState<Boolean>, creditsPanelVisible: MutableState<Boolean>, lastRemoteAction: MutableState<Long>) {
    // Does nothing when no category is waiting for unlock.
    val categoryId = getPendingCategoryId(pendingCategory) ?: return
    // Only unlocks when a server profile is present. The key combines the user id (possibly null),
    // "SERIES_CATEGORY" and "serverId:categoryId", e.g. server 3 and category "12" give "3:12".
    getServerProfile(serverProfile)?.let { profile -> model.unlockParentalSession(parentalSessionKey(getUserProfile(userProfile)?.id, "SERIES_CATEGORY", "${profile.id}:$categoryId")) }
    setPendingCategoryId(pendingCategory, null)
    // The category is selected even when no server profile was available to unlock.
    selectCategory(selectedCategory, lastCategoryId, sidePanel, releaseFilterWarningPopup, creditsPanelVisible, lastRemoteAction, categoryId)
}

private fun showSeriesCategoriesPanel(sidePanel: MutableState<CatalogSidePanel>) { setSidePanel(sidePanel, CatalogSidePanel.CATEGORIES) }

@Composable
private fun seriesScreenCategoryHeader() { FocusButton("CATEGORIAS", {}, Modifier.fillMaxWidth(), false, flattenChips = true, onFocus = {}) }

@Composable
private fun seriesScreenLetterHeader() { FocusButton("TODAS AS SERIES", {}, Modifier.fillMaxWidth(), false, flattenChips = true, onFocus = {}) }

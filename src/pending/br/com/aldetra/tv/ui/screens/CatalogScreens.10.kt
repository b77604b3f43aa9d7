package br.com.aldetra.tv.ui.screens

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.focus.FocusRequester
import androidx.navigation.NavHostController
import br.com.aldetra.tv.database.SeriesItemEntity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private fun readCategoryValue(state: MutableState<String?>): String? = state.value

internal fun newCategoryState(): MutableState<String?> = mutableStateOf<String?>(null)

private fun readSelectedCategory(state: MutableState<String?>): String? = state.value

private fun readPanel(state: MutableState<CatalogSidePanel>): CatalogSidePanel = state.value

internal fun newListLetterState(): MutableState<String?> = mutableStateOf<String?>(null)

private fun readListLetter(state: MutableState<String?>): String? = state.value

internal fun newIndexState(): MutableIntState = mutableIntStateOf(0)

private fun readIndex(state: MutableIntState): Int = state.intValue

internal fun newFocusIndexState(): MutableIntState = mutableIntStateOf(0)

private fun readFocusIndex(state: MutableIntState): Int = state.intValue

internal fun newFlagState(): MutableState<Boolean> = mutableStateOf(false)

private fun readFlag(state: MutableState<Boolean>): Boolean = state.value

internal fun setFlag(state: MutableState<Boolean>, value: Boolean) { state.value = value }

private fun readPendingListFocus(state: MutableState<Boolean>): Boolean = state.value

private fun setPendingListFocus(state: MutableState<Boolean>, value: Boolean) { state.value = value }

private fun readLetterJumpFlag(state: MutableState<Boolean>): Boolean = state.value

private fun setLetterJumpFlag(state: MutableState<Boolean>, value: Boolean) { state.value = value }

internal fun newBooleanState(): MutableState<Boolean> = mutableStateOf(false)

private fun readCategoryFlag(state: MutableState<Boolean>): Boolean = state.value

private fun setCategoryFlag(state: MutableState<Boolean>, value: Boolean) { state.value = value }

private fun readSidePanelFlag(state: MutableState<Boolean>): Boolean = state.value

private fun setSidePanelFlag(state: MutableState<Boolean>, value: Boolean) { state.value = value }

private fun readVisibleFlag(state: MutableState<Boolean>): Boolean = state.value

internal fun setVisibleFlag(state: MutableState<Boolean>, value: Boolean) { state.value = value }

internal fun returnToList(
    panel: MutableState<CatalogSidePanel>,
    pendingListFocus: MutableState<Boolean>
) {
    setPanel(panel, CatalogSidePanel.NONE)
    setPendingListFocus(pendingListFocus, true)
}

private fun selectCategory(
    categoryCode: MutableState<String?>,
    panel: MutableState<CatalogSidePanel>,
    pendingListFocus: MutableState<Boolean>,
    filtersVisible: MutableState<Boolean>,
    listLetter: MutableState<String?>,
    letterJumpPending: MutableState<Boolean>,
    category: String?
) {
    // Reselecting the current category only closes the panel and refocuses the list, leaving the
    // letter position and filters untouched.
    if (readSelectedCategory(categoryCode) == category) {
        returnToList(panel, pendingListFocus)
        return
    }
    setSidePanelFlag(filtersVisible, false)
    setSelectedCategory(categoryCode, category)
    // The stored position may point into the previous category's list, so it is cleared and a
    // letter jump is marked pending for the new list.
    setListLetter(listLetter, null as String?)
    setLetterJumpFlag(letterJumpPending, true)
    returnToList(panel, pendingListFocus)
}

// Categories in the given set are held as pending instead of being selected directly.
internal fun requestCategory(
    mediaTypeFlag: Set<String>,
    pendingCategoryCode: MutableState<String?>,
    categoryCode: MutableState<String?>,
    panel: MutableState<CatalogSidePanel>,
    pendingListFocus: MutableState<Boolean>,
    filtersVisible: MutableState<Boolean>,
    listLetter: MutableState<String?>,
    letterJumpPending: MutableState<Boolean>,
    category: String?
) {
    // A null category is never held pending; it goes to selectCategory, which stores null as the
    // selection.
    if (category != null && category in mediaTypeFlag) {
        setCategoryValue(pendingCategoryCode, category)
    } else {
        selectCategory(categoryCode, panel, pendingListFocus, filtersVisible, listLetter, letterJumpPending, category)
    }
}

internal fun jumpToLetter(
    filteredSeries: List<SeriesItemEntity>,
    scope: CoroutineScope,
    listLetter: MutableState<String?>,
    listState: LazyListState,
    panel: MutableState<CatalogSidePanel>,
    pendingListFocus: MutableState<Boolean>,
    letter: String?
) {
    // indexOfFirst gives -1 when no series matches, and then nothing changes and the panel stays
    // open.
    val targetIndex = filteredSeries.indexOfFirst { catalogIndexLetter(it.name) == letter }
    if (targetIndex >= 0) {
        // The matched item's id is stored, not the letter itself.
        setListLetter(listLetter, filteredSeries[targetIndex].id)
        scope.launch {
            // scrollToItem suspends until the scroll completes, so the panel closes and list focus
            // is requested only once the target item is in view.
            listState.scrollToItem(targetIndex)
            returnToList(panel, pendingListFocus)
        }
    }
}

internal fun handleBack(
    navController: NavHostController,
    panel: MutableState<CatalogSidePanel>,
    pendingListFocus: MutableState<Boolean>,
    screenVisible: MutableState<Boolean>,
    backFocusRequester: FocusRequester
) {
    // Back unwinds one step at a time, from CATEGORIES to LETTERS, then to the list, and only with
    // no panel open does it leave the screen.
    when (readPanel(panel)) {
        CatalogSidePanel.NONE -> {
            // The screen is marked hidden before the back stack is popped.
            setVisibleFlag(screenVisible, false)
            navController.popBackStack()
        }
        CatalogSidePanel.CATEGORIES -> setPanel(panel, CatalogSidePanel.LETTERS)
        CatalogSidePanel.LETTERS -> returnToList(panel, pendingListFocus)
    }
}

internal fun dismissVisible(visible: MutableState<Boolean>) {
    setVisibleFlag(visible, false)
}

internal fun toggleCategoriesPanel(panel: MutableState<CatalogSidePanel>) {
    // Pressing the key of the open panel closes it, while pressing it from the other panel
    // switches panels.
    setPanel(panel, if (readPanel(panel) == CatalogSidePanel.CATEGORIES) CatalogSidePanel.NONE else CatalogSidePanel.CATEGORIES)
}

internal fun toggleLettersPanel(panel: MutableState<CatalogSidePanel>) {
    setPanel(panel, if (readPanel(panel) == CatalogSidePanel.LETTERS) CatalogSidePanel.NONE else CatalogSidePanel.LETTERS)
}

package br.com.aldetra.tv.ui.screens

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.focus.FocusRequester
import androidx.navigation.NavHostController
import br.com.aldetra.tv.database.VodItemEntity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Movie catalog state helpers, category and letter selection,
// and the navigation and panel-toggle actions.

private fun readStringState(state: MutableState<String?>): String? =
    state.value

fun createStringState(): MutableState<String?> =
    mutableStateOf(null)

fun currentCategory(state: MutableState<String?>): String? =
    state.value

private fun currentPanel(state: MutableState<CatalogSidePanel>): CatalogSidePanel =
    state.value

fun createLetterState(): MutableState<String?> =
    mutableStateOf(null)

private fun readLetterState(state: MutableState<String?>): String? =
    state.value

fun createIndexState(): MutableIntState =
    mutableIntStateOf(0)

private fun readIndexState(state: MutableIntState): Int =
    state.intValue

fun createOffsetState(): MutableIntState =
    mutableIntStateOf(0)

private fun readOffsetState(state: MutableIntState): Int =
    state.intValue

fun createFlag(): MutableState<Boolean> =
    mutableStateOf(false)

private fun readFlag(state: MutableState<Boolean>): Boolean =
    state.value

fun setFlag(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readFlagB(state: MutableState<Boolean>): Boolean =
    state.value

private fun setPendingListFocus(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readFlagC(state: MutableState<Boolean>): Boolean =
    state.value

private fun setFlagB(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

fun createFlagD(): MutableState<Boolean> =
    mutableStateOf(false)

private fun readFlagD(state: MutableState<Boolean>): Boolean =
    state.value

private fun setFlagD(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readFlagE(state: MutableState<Boolean>): Boolean =
    state.value

private fun setFlagE(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readFlagF(state: MutableState<Boolean>): Boolean =
    state.value

fun setFlagF(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

fun returnToList(
    panel: MutableState<CatalogSidePanel>,
    pendingListFocus: MutableState<Boolean>
) {
    setPanel(panel, CatalogSidePanel.NONE)
    setPendingListFocus(pendingListFocus, true)
}

private fun selectCategory(
    category: MutableState<String?>,
    panel: MutableState<CatalogSidePanel>,
    initialFocus: MutableState<Boolean>,
    restoring: MutableState<Boolean>,
    selected: MutableState<String?>,
    pendingCatalog: MutableState<Boolean>,
    value: String?
) {
    // Choosing the category already shown only closes the panel, so the letter selection and the
    // restoring flag are kept.
    if (currentCategory(category) == value) {
        returnToList(panel, initialFocus)
        return
    }
    // A new category clears the restoring flag and the letter anchor, then marks the catalog as
    // pending.
    setFlagE(restoring, false)
    setSelectedCategory(category, value)
    setLetterState(selected, null)
    setFlagB(pendingCatalog, true)
    returnToList(panel, initialFocus)
}

// Categories contained in moviesRequests are only recorded as requested;
// any other category is selected directly.
fun requestCategory(
    moviesRequests: Set<String>,
    requested: MutableState<String?>,
    category: MutableState<String?>,
    panel: MutableState<CatalogSidePanel>,
    initialFocus: MutableState<Boolean>,
    restoring: MutableState<Boolean>,
    selected: MutableState<String?>,
    pendingCatalog: MutableState<Boolean>,
    value: String?
) {
    // A null value is never recorded as requested and always goes through selectCategory.
    if (value != null && moviesRequests.contains(value)) {
        setRequestedCategory(requested, value)
        return
    }
    selectCategory(
        category, panel, initialFocus,
        restoring, selected, pendingCatalog, value
    )
}

fun jumpToLetter(
    currentMovies: List<VodItemEntity>,
    scope: CoroutineScope,
    selected: MutableState<String?>,
    listState: LazyListState,
    panel: MutableState<CatalogSidePanel>,
    pendingListFocus: MutableState<Boolean>,
    value: String?
) {
    // indexOfFirst returns -1 when no movie's index letter matches, and then nothing changes and
    // the panel stays open.
    val targetIndex = currentMovies.indexOfFirst { movie ->
        catalogIndexLetter(movie.name) == value
    }
    if (targetIndex >= 0) {
        // The selection stores the id of the first matching movie, not the letter.
        setLetterState(selected, currentMovies[targetIndex].id)
        // The panel closes and list focus is requested only after the scroll finishes, so focus
        // lands on the target row.
        scope.launch {
            listState.scrollToItem(targetIndex)
            returnToList(panel, pendingListFocus)
        }
    }
}

fun handleMoviesBack(
    navController: NavHostController,
    panel: MutableState<CatalogSidePanel>,
    pendingListFocus: MutableState<Boolean>,
    confirmationVisible: MutableState<Boolean>,
    focusRequester: FocusRequester
) {
    when (currentPanel(panel)) {
        // Back from categories steps to the letters panel instead of the list.
        CatalogSidePanel.CATEGORIES -> setPanel(panel, CatalogSidePanel.LETTERS)
        CatalogSidePanel.LETTERS -> returnToList(panel, pendingListFocus)
        // With no panel open, the confirmation flag is cleared before leaving the screen.
        CatalogSidePanel.NONE -> {
            setFlagF(confirmationVisible, false)
            navController.popBackStack()
        }
    }
}

fun dismissFlag(flag: MutableState<Boolean>) {
    setFlagF(flag, false)
}

fun toggleCategoriesPanel(panel: MutableState<CatalogSidePanel>) {
    // Pressing the toggle for the open panel closes it, and from any other state it opens
    // categories.
    setPanel(panel, if (currentPanel(panel) == CatalogSidePanel.CATEGORIES) CatalogSidePanel.NONE else CatalogSidePanel.CATEGORIES)
}

fun toggleLettersPanel(panel: MutableState<CatalogSidePanel>) {
    setPanel(panel, if (currentPanel(panel) == CatalogSidePanel.LETTERS) CatalogSidePanel.NONE else CatalogSidePanel.LETTERS)
}

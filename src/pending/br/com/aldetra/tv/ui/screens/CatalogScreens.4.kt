package br.com.aldetra.tv.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController
import br.com.aldetra.tv.database.ServerProfileEntity
import br.com.aldetra.tv.database.UserProfileEntity
import br.com.aldetra.tv.database.VodCategoryEntity
import br.com.aldetra.tv.database.VodItemEntity
import br.com.aldetra.tv.ui.AppViewModel
import br.com.aldetra.tv.ui.components.FocusButton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Movies screen pieces: the category column, the letter panel, the items list
// and the handlers of the parental PIN dialog.

// Category column: header, the "Todos" entry and one button per category.
@Composable
private fun CategoryColumn(
    listState: LazyListState,
    categoryIds: Set<String>,
    selectedCategory: MutableState<String?>,
    selectedLetter: MutableState<String?>,
    categories: List<VodCategoryEntity>,
    requester: FocusRequester,
    pendingCategoryId: MutableState<String?>,
    sidePanel: MutableState<CatalogSidePanel>,
    isLoadingItems: MutableState<Boolean>,
    hasMoreItems: MutableState<Boolean>,
    categoryUnlocked: MutableState<Boolean>
) {
    LazyColumn(
        state = listState,
        verticalArrangement = Arrangement.spacedBy(7.dp),
        contentPadding = PaddingValues(bottom = 16.dp),
        modifier = Modifier
            .fillMaxSize()
            .padding(10.dp)
    ) {
        item { CatalogHeader() }
        item("all") {
            FocusButton(
                "Todos",
                { requestCategory(categoryIds, pendingCategoryId, selectedCategory, sidePanel, isLoadingItems, hasMoreItems, selectedLetter, categoryUnlocked, null) },
                modifier = Modifier.fillMaxWidth(),
                selected = selectedCategory.value == null,
                focusRequester = requester.takeIf { selectedCategory.value == null },
                onFocus = { sidePanel.value = CatalogSidePanel.LETTERS },
                compact = true
            )
        }
        // Keys must be unique in a LazyColumn; a repeated categoryId throws at layout, as does a
        // repeated letter or item id below.
        items(categories, key = { it.categoryId }) { category ->
            FocusButton(
                category.name,
                { requestCategory(categoryIds, pendingCategoryId, selectedCategory, sidePanel, isLoadingItems, hasMoreItems, selectedLetter, categoryUnlocked, category.categoryId) },
                modifier = Modifier.fillMaxWidth(),
                selected = selectedCategory.value == category.categoryId,
                onFocus = { sidePanel.value = CatalogSidePanel.CATEGORIES }
            )
        }
    }
}

@Composable
private fun CatalogHeader() {
    Text(
        "Categorias",
        fontWeight = FontWeight.Bold,
        modifier = Modifier
            .fillMaxWidth()
            .padding(bottom = 8.dp, start = 2.dp)
    )
}

// Letter panel: picking a letter scrolls the category column to the first match.
@Composable
private fun SidePanelList(
    listState: LazyListState,
    letters: List<String>,
    categories: List<VodCategoryEntity>,
    selectedLetter: MutableState<String?>,
    coroutineScope: CoroutineScope,
    categoryListState: LazyListState,
    initialLetter: String,
    requester: FocusRequester,
    sidePanel: MutableState<CatalogSidePanel>,
    focusCategories: MutableState<Boolean>
) {
    LazyColumn(
        state = listState,
        verticalArrangement = Arrangement.spacedBy(5.dp),
        contentPadding = PaddingValues(bottom = 12.dp),
        modifier = Modifier
            .fillMaxSize()
            .padding(8.dp)
    ) {
        item { LettersHeader() }
        items(letters, key = { it }) { letter ->
            FocusButton(
                letter,
                {
                    // These state changes run at once on click; only the scroll waits in the
                    // coroutine.
                    selectedLetter.value = letter
                    sidePanel.value = CatalogSidePanel.CATEGORIES
                    focusCategories.value = true
                    coroutineScope.launch {
                        val firstIndex = categories.indexOfFirst { category ->
                            val first = category.name.trim().firstOrNull()?.uppercaseChar() ?: '#'
                            // "#" matches names starting with a digit; any other entry is compared
                            // by its first character only, against the uppercased first character
                            // of the name.
                            if (letter == "#") first.isDigit() else first == letter.first()
                        } + 1
                        // Scrolling uses the category column's own list state, not this panel's.
                        if (firstIndex > 0) categoryListState.animateScrollToItem(firstIndex)
                    }
                },
                modifier = Modifier.fillMaxWidth(),
                selected = selectedLetter.value == letter,
                focusRequester = requester.takeIf { letter == initialLetter },
                onFocus = { sidePanel.value = CatalogSidePanel.LETTERS }
            )
        }
    }
}

@Composable
private fun LettersHeader() {
    Text(
        "Letras",
        fontWeight = FontWeight.Bold,
        modifier = Modifier
            .fillMaxWidth()
            .padding(bottom = 8.dp, start = 2.dp)
    )
}

@Composable
private fun MovieItemsList(
    items: List<VodItemEntity>,
    serverId: String,
    requester: FocusRequester,
    selectedItem: MutableState<VodItemEntity?>,
    focusedIndex: MutableIntState,
    listState: LazyListState,
    restoredIndex: MutableIntState,
    sidePanel: MutableState<CatalogSidePanel>,
    controller: NavHostController,
    requestPinFor: MutableState<String?>,
    visible: MutableState<Boolean>
) {
    LazyColumn {
        items(items, key = { it.id }) { item ->
            MovieItemContent(item, requester, selectedItem, focusedIndex, restoredIndex, sidePanel)
        }
    }
}

@Composable
private fun MovieItemContent(
    item: VodItemEntity,
    requester: FocusRequester,
    selectedItem: MutableState<VodItemEntity?>,
    focusedIndex: MutableIntState,
    restoredIndex: MutableIntState,
    sidePanel: MutableState<CatalogSidePanel>
) {
    FocusButton(
        item.name,
        { selectedItem.value = item },
        modifier = Modifier.fillMaxWidth(),
        selected = selectedItem.value?.id == item.id,
        focusRequester = requester.takeIf { focusedIndex.intValue == restoredIndex.intValue },
        onFocus = { sidePanel.value = CatalogSidePanel.CATEGORIES }
    )
}

// Dismisses the PIN dialog without unlocking the category.
private fun dismissCategoryPin(requestPinFor: MutableState<String?>) {
    requestPinFor.value = null
}

// Unlocks the pending category for this session and then selects it.
private fun unlockCategory(
    requestPinFor: MutableState<String?>,
    activeProvider: State<ServerProfileEntity?>,
    viewModel: AppViewModel,
    currentProfile: State<UserProfileEntity?>,
    selectedCategory: MutableState<String?>,
    sidePanel: MutableState<CatalogSidePanel>,
    isLoadingItems: MutableState<Boolean>,
    hasMoreItems: MutableState<Boolean>,
    selectedLetter: MutableState<String?>,
    categoryUnlocked: MutableState<Boolean>
) {
    // With no pending category there is nothing to unlock, so the dialog state and selection stay
    // untouched.
    val categoryId = requestPinFor.value ?: return
    // Without an active provider no parental session is unlocked, yet the category is still
    // selected below.
    activeProvider.value?.let {
        // The key joins the profile id (possibly null), the "VOD_CATEGORY" kind and
        // provider:category, so the unlock covers only this category on this provider for this
        // profile.
        viewModel.unlockParentalSession(parentalSessionKey(currentProfile.value?.id, "VOD_CATEGORY", "${it.id}:$categoryId"))
    }
    // Cleared before selecting so the dialog is gone when the category loads.
    requestPinFor.value = null
    // This goes straight to selectCategory rather than requestCategory, the path the category
    // buttons take.
    selectCategory(selectedCategory, sidePanel, isLoadingItems, hasMoreItems, selectedLetter, categoryUnlocked, categoryId)
}

package br.com.aldetra.tv.ui.screens

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester

import br.com.aldetra.tv.database.SeriesCategoryEntity
import br.com.aldetra.tv.ui.components.FocusButton

/**
 * Renders the category row at index; rows whose id is in lockedCategoryIds get a lock prefix.
 */
private class CategoryItemContent(
    private val items: List<SeriesCategoryEntity>,
    private val lockedCategoryIds: Set<String>,
    private val categoryState: MutableState<String?>,
    private val focusedItemIdState: MutableState<String?>,
    private val categoryFocusRequester: FocusRequester,
    private val pendingProtectedCategoryState: MutableState<SeriesCategoryEntity?>,
    private val panelState: MutableState<SeriesExplorerPanel>,
    private val pendingListFocusState: MutableState<SeriesExplorerPanel?>,
    private val categoryTransitionReadyState: MutableState<Boolean>,
    private val pendingScrollTopState: MutableState<Boolean>,
) : @Composable LazyItemScope.(Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        val category = items[index]
        val label = if (category.categoryId in lockedCategoryIds) "🔒 ${category.name}" else category.name
        // Rebuilt only when the locked set, either listed state holder or the category changes; a
        // new holder for the other states keeps the old handler.
        val onClick = remember(lockedCategoryIds, categoryState, focusedItemIdState, category) {
            CategoryClick(
                category = category,
                lockedCategoryIds = lockedCategoryIds,
                pendingProtectedCategoryState = pendingProtectedCategoryState,
                categoryState = categoryState,
                panelState = panelState,
                pendingListFocusState = pendingListFocusState,
                categoryTransitionReadyState = categoryTransitionReadyState,
                focusedItemIdState = focusedItemIdState,
                pendingScrollTopState = pendingScrollTopState,
            )
        }

        FocusButton(
            text = label,
            onClick = onClick,
            modifier = Modifier.fillMaxWidth(),
            emphasized = categoryState.value == category.categoryId,
            focusRequester = if (categoryState.value == category.categoryId) categoryFocusRequester else null,
            onFocusRequested = remember { CategoryFocusAction(panelState) },
            alignStart = true,
        )
    }
}

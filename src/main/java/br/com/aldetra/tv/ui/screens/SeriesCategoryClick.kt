package br.com.aldetra.tv.ui.screens

/**
 * Click handler for one category: forwards the screen's state holders and seriesCategory.categoryId to
 * seriesScreenRequestCategory. It holds the MutableState objects rather than their values, so each
 * click reads and writes current state.
 */
internal class SeriesCategoryClick(
    private val seriesCategory: br.com.aldetra.tv.database.SeriesCategoryEntity,
    private val lockedCategoryIds: Set<String>,
    private val pendingProtectedCategory: androidx.compose.runtime.MutableState<String?>,
    private val category: androidx.compose.runtime.MutableState<String?>,
    private val panel: androidx.compose.runtime.MutableState<br.com.aldetra.tv.ui.screens.CatalogSidePanel>,
    private val pendingListFocus: androidx.compose.runtime.MutableState<Boolean>,
    private val categoryTransitionReady: androidx.compose.runtime.MutableState<Boolean>,
    private val focusedItemId: androidx.compose.runtime.MutableState<String?>,
    private val pendingScrollTop: androidx.compose.runtime.MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() = seriesScreenRequestCategory(lockedCategoryIds,
                pendingProtectedCategory,
                category,
                panel,
                pendingListFocus,
                categoryTransitionReady,
                focusedItemId,
                pendingScrollTop,
                seriesCategory.categoryId)
}

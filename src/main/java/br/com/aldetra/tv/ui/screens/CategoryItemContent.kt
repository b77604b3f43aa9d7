/*
 * Renders one category row of a lazy list: the entity at the given index becomes a compact,
 * full-width FocusButton labelled with its name, with a prefix when its id is in
 * lockedCategoryIds. A click runs a CategorySelectAction built over the shared state holders.
 * Gaining focus runs a PanelLettersAction on panelState.
 */
package br.com.aldetra.tv.ui.screens

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import br.com.aldetra.tv.database.VodCategoryEntity
import br.com.aldetra.tv.ui.components.FocusButton

/**
 * Holds the row data and the screen's shared state holders, so one instance can serve every index
 * of the list.
 */
class CategoryItemContent(
    private val items: List<VodCategoryEntity>,
    private val lockedCategoryIds: Set<String>,
    private val categoryState: MutableState<String?>,
    private val focusedItemIdState: MutableState<String?>,
    private val categoryFocusRequester: FocusRequester,
    private val pendingProtectedCategoryState: MutableState<String?>,
    private val panelState: MutableState<CatalogSidePanel>,
    private val pendingListFocusState: MutableState<Boolean>,
    private val categoryTransitionReadyState: MutableState<Boolean>,
    private val pendingScrollTopState: MutableState<Boolean>,
) {
  @Composable
  fun invoke(scope: LazyItemScope, index: Int) {
    // index must lie within items, or List.get throws IndexOutOfBoundsException.
    val entity = items[index]
    FocusButton(
        text =
            buildString {
              // Locked categories get a padlock prefix.
              if (lockedCategoryIds.contains(entity.categoryId)) {
                append("\uD83D\uDD12 ")
              }
              append(entity.name)
            },
        onClick =
            remember(
                lockedCategoryIds,
                categoryState,
                focusedItemIdState,
                entity,
            ) {
              // The action is rebuilt only when lockedCategoryIds, categoryState,
              // focusedItemIdState or entity changes. The other holders are the ones captured when
              // it was built.
              CategorySelectAction(
              entity,
              lockedCategoryIds,
              pendingProtectedCategoryState,
              categoryState,
              panelState,
              pendingListFocusState,
              categoryTransitionReadyState,
              focusedItemIdState,
              pendingScrollTopState,
          )
            },
        modifier = Modifier.fillMaxWidth(),
        selected = currentCategory(categoryState) == entity.categoryId,
        focusRequester =
            if (currentCategory(categoryState) == entity.categoryId) {
              // Only the row whose categoryId equals currentCategory(categoryState) gets
              // categoryFocusRequester. With current id "7", a request through it reaches the row
              // whose categoryId is "7".
              categoryFocusRequester
            } else {
              null
            },
        onFocus =
            remember() {
              // remember without keys keeps the first PanelLettersAction for as long as the row
              // stays in composition.
              PanelLettersAction(panelState)
            },
        compact = true,
    )
  }
}

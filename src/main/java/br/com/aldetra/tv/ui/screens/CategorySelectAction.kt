/*
 * Wraps a category click as a no-argument function object. Invoking it calls requestCategory with
 * the held state holders and the entity's categoryId.
 */
package br.com.aldetra.tv.ui.screens

import androidx.compose.runtime.MutableState
import br.com.aldetra.tv.database.VodCategoryEntity

internal class CategorySelectAction(
    private val entity: VodCategoryEntity,
    private val lockedCategoryIds: Set<String>,
    private val pendingProtectedCategoryState: MutableState<String?>,
    private val categoryState: MutableState<String?>,
    private val panelState: MutableState<CatalogSidePanel>,
    private val pendingListFocusState: MutableState<Boolean>,
    private val categoryTransitionReadyState: MutableState<Boolean>,
    private val focusedItemIdState: MutableState<String?>,
    private val pendingScrollTopState: MutableState<Boolean>,
) : () -> Unit {
  /**
   * Only entity.categoryId leaves the entity, passed last. The holders keep their constructor
   * order, so requestCategory sees the id and never the rest of the entity.
   */
  override fun invoke(): Unit = requestCategory(
      lockedCategoryIds,
      pendingProtectedCategoryState,
      categoryState,
      panelState,
      pendingListFocusState,
      categoryTransitionReadyState,
      focusedItemIdState,
      pendingScrollTopState,
      entity.categoryId,
  )
}

package br.com.aldetra.tv.ui.screens

import br.com.aldetra.tv.database.CustomCategoryEntity

import kotlin.comparisons.compareValues

/** Orders custom categories by their sort order. */
class CategoriesSortOrderComparator : Comparator<CustomCategoryEntity> {
  /**
   * Sorts ascending by sortOrder; equal values give 0, so a stable sort keeps their input order.
   */
  override fun compare(a: CustomCategoryEntity, b: CustomCategoryEntity): Int = compareValues(a.sortOrder, b.sortOrder)
}

/*
 * Renders one row of the server categories list as a full-width, start-aligned FocusButton. The
 * row's stored customization, looked up by category id, overrides the shown name and visibility.
 * Its action is a ServerCategoryEditAction for the raw category.
 */
package br.com.aldetra.tv.ui.screens

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.navigation.NavHostController
import br.com.aldetra.tv.database.CategoryCustomizationEntity
import br.com.aldetra.tv.database.RawLiveCategoryEntity
import br.com.aldetra.tv.ui.components.FocusButton

/** Item content of the server categories list in the categories screen. */
internal class CategoriesServerItem(private val items: List<*>, private val customByCategory: Map<String, CategoryCustomizationEntity>, private val nav: NavHostController) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
      val raw = items[index] as RawLiveCategoryEntity
      // This is null when the category has no customization, so the row falls back to the server
      // name and "Visível".
      val c = customByCategory[raw.categoryId]
      // For example, customName "Esportes" with hidden true shows "Esportes  ·  Servidor  ·
      // OCULTA".
      FocusButton("${c?.customName ?: raw.name}  ·  Servidor  ·  ${if (c?.hidden == true) "OCULTA" else "Visível"}",
          remember(nav, raw) { ServerCategoryEditAction(nav, raw) }, Modifier.fillMaxWidth(), alignStart = true)
    }
}

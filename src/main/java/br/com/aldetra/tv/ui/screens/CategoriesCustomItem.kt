/*
 * Renders one row of the custom categories list as a full-width, start-aligned FocusButton. Its
 * label joins the category name, its kind and its visibility, and its action is a
 * CustomCategoryEditAction for that category.
 */
package br.com.aldetra.tv.ui.screens

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.navigation.NavHostController
import br.com.aldetra.tv.database.CustomCategoryEntity
import br.com.aldetra.tv.ui.components.FocusButton

/** Item content of the custom categories list in the categories screen. */
internal class CategoriesCustomItem(private val items: List<*>, private val nav: NavHostController) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
      // The cast throws if the item at this index is not a CustomCategoryEntity.
      val cat = items[index] as CustomCategoryEntity
      // An id ending in ":my-tv" is labelled "Minha TV" and any other id "Personalizada". The
      // action is remembered per nav and category, so recomposition reuses it.
      FocusButton(
          "${cat.name}  ·  ${if (cat.id.endsWith(":my-tv")) "Minha TV" else "Personalizada"}  ·  ${
              if (cat.hidden) "OCULTA" else "Visível"
          }",
          remember(nav, cat) { CustomCategoryEditAction(nav, cat) }, Modifier.fillMaxWidth(), alignStart = true)
    }
}

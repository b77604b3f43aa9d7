package br.com.aldetra.tv.ui.screens

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import br.com.aldetra.tv.ui.theme.AppColors

/** Shared list header items used by the catalog screens. */
internal object ComposableSingletonsCatalogScreens {
  /**
   * Each value lives in an object, so every read returns the same lambda instance. The
   * LazyItemScope receiver means it can only be used as lazy-list item content.
   */
  val moviesCategoriesHeader: @Composable (LazyItemScope.() -> Unit) = {
    Text(
      "Categorias",
      modifier = Modifier.padding(8.dp),
      color = AppColors.TextSecondary,
      style = MaterialTheme.typography.titleMedium
    )
  }

  /**
   * Uses less padding (6 dp) and a smaller style (labelLarge) than the category header.
   */
  val moviesLettersHeader: @Composable (LazyItemScope.() -> Unit) = {
    Text(
      "A-Z",
      modifier = Modifier.padding(6.dp),
      color = AppColors.TextSecondary,
      style = MaterialTheme.typography.labelLarge
    )
  }

  /**
   * Same text, padding and style as moviesCategoriesHeader, but kept as its own value.
   */
  val seriesCategoriesHeader: @Composable (LazyItemScope.() -> Unit) = {
    Text(
      "Categorias",
      modifier = Modifier.padding(8.dp),
      color = AppColors.TextSecondary,
      style = MaterialTheme.typography.titleMedium
    )
  }

  /**
   * Same as moviesLettersHeader, kept as its own value.
   */
  val seriesLettersHeader: @Composable (LazyItemScope.() -> Unit) = {
    Text(
      "A-Z",
      modifier = Modifier.padding(6.dp),
      color = AppColors.TextSecondary,
      style = MaterialTheme.typography.labelLarge
    )
  }
}

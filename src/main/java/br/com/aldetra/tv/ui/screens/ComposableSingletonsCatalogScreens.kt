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
  val lambda_1013806684: @Composable (LazyItemScope.() -> Unit) = {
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
  val lambda_1113276571: @Composable (LazyItemScope.() -> Unit) = {
    Text(
      "A-Z",
      modifier = Modifier.padding(6.dp),
      color = AppColors.TextSecondary,
      style = MaterialTheme.typography.labelLarge
    )
  }

  /**
   * Same text, padding and style as lambda_1013806684, but kept as its own value.
   */
  val lambda_14876632: @Composable (LazyItemScope.() -> Unit) = {
    Text(
      "Categorias",
      modifier = Modifier.padding(8.dp),
      color = AppColors.TextSecondary,
      style = MaterialTheme.typography.titleMedium
    )
  }

  /**
   * Same as lambda_1113276571, kept as its own value.
   */
  val lambda_2141959887: @Composable (LazyItemScope.() -> Unit) = {
    Text(
      "A-Z",
      modifier = Modifier.padding(6.dp),
      color = AppColors.TextSecondary,
      style = MaterialTheme.typography.labelLarge
    )
  }
}

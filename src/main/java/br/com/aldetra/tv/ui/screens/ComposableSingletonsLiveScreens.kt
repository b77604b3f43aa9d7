/*
 * Stores a list header lambda and a plain title lambda as object fields, so each caller gets the
 * same instance.
 */
package br.com.aldetra.tv.ui.screens

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import br.com.aldetra.tv.ui.theme.AppColors

/** Shared items used by the live screens. */
internal object ComposableSingletonsLiveScreens {
  /**
   * Same text, 8dp padding, color and titleMedium style as the catalog category headers, but a
   * separate value, so editing one leaves the others unchanged.
   */
  val categoriesHeader: @Composable (LazyItemScope.() -> Unit) = {
    Text(
      "Categorias",
      modifier = Modifier.padding(8.dp),
      color = AppColors.TextSecondary,
      style = MaterialTheme.typography.titleMedium
    )
  }

  /**
   * No color or style is set here, so both come from the surrounding composition.
   */
  val blockedContentTitle: @Composable (() -> Unit) = {
    Text("Conteúdo bloqueado")
  }
}

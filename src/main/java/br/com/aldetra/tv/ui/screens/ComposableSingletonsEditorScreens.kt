/*
 * Keeps three fixed composable lambdas as object fields, so list items and a plain text slot reuse
 * one instance instead of building a new lambda each time.
 */
package br.com.aldetra.tv.ui.screens

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import br.com.aldetra.tv.ui.theme.AppColors

/** Shared items used by the editor screens. */
internal object ComposableSingletonsEditorScreens {
  /**
   * The LazyItemScope receiver ties it to a lazy list item; 13dp top padding shifts the label down
   * and 4dp end padding leaves a gap after it.
   */
  val addToLabelItem: @Composable (LazyItemScope.() -> Unit) = {
    Text(
      "Adicionar em:",
      modifier = Modifier.padding(top = 13.dp, end = 4.dp),
      color = AppColors.TextSecondary
    )
  }

  /**
   * Adds 24dp of empty height as a list item, with no visible content.
   */
  val bottomSpacerItem: @Composable (LazyItemScope.() -> Unit) = {
    Spacer(Modifier.height(24.dp))
  }

  /**
   * Plain slot rather than a list item, and drawn in the primary text color.
   */
  val automaticRegionText: @Composable (() -> Unit) = {
    Text("Automático", color = AppColors.TextPrimary)
  }
}

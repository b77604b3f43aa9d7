/*
 * Holds two fixed composable lambdas as object fields, so every screen that uses this title or
 * empty-state text reuses one instance.
 */
package br.com.aldetra.tv.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import br.com.aldetra.tv.ui.theme.AppColors

/** Shared texts used by the core screens. */
internal object ComposableSingletonsCoreScreens {
  /**
   * Takes no receiver, so it fits any slot typed as a plain composable lambda.
   */
  val removeServerTitle: @Composable (() -> Unit) = {
    Text("Remover servidor?")
  }

  /**
   * The ColumnScope receiver means it can only be invoked inside a Column's content.
   */
  val emptyMyTvMessage: @Composable (ColumnScope.() -> Unit) = {
    Text(
      "A categoria Minha TV está vazia. Sincronize ou ajuste a grade em Configurações.",
      color = AppColors.TextSecondary
    )
  }
}

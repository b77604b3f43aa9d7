package br.com.aldetra.tv.ui.screens

import androidx.navigation.NavHostController
import br.com.aldetra.tv.database.CustomCategoryEntity
import br.com.aldetra.tv.ui.Routes

internal class CustomCategoryEditAction(
    private val nav: NavHostController,
    private val category: CustomCategoryEntity
) {
    operator fun invoke() {
        // Opens the category editor in "custom" mode, keyed by the custom category id.
        nav.navigate(Routes.categoryEditor("custom", category.id))
    }
}

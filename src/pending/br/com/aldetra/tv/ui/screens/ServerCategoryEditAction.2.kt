package br.com.aldetra.tv.ui.screens

import androidx.navigation.NavHostController
import br.com.aldetra.tv.database.RawLiveCategoryEntity
import br.com.aldetra.tv.ui.Routes

internal class ServerCategoryEditAction(
    private val nav: NavHostController,
    private val category: RawLiveCategoryEntity
) {
    operator fun invoke() {
        // Server categories are edited by their categoryId under the "server" mode.
        nav.navigate(Routes.categoryEditor("server", category.categoryId))
    }
}

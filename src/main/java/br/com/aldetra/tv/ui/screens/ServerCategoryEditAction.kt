/*
 * Click callback that navigates to the category editor route built from the "server" kind, keyed
 * by this server category's categoryId.
 */
package br.com.aldetra.tv.ui.screens

import androidx.navigation.NavHostController

import br.com.aldetra.tv.database.RawLiveCategoryEntity
import br.com.aldetra.tv.ui.Routes

internal class ServerCategoryEditAction(
    private val nav: NavHostController,
    private val c: RawLiveCategoryEntity
) : () -> Unit {
    override fun invoke() {
        nav.navigate(Routes.categoryEditor("server", c.categoryId))
    }
}

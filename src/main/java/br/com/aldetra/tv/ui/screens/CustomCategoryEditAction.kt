/*
 * Click callback that navigates to the category editor route built from the "custom" kind and this
 * custom category's id.
 */
package br.com.aldetra.tv.ui.screens

import androidx.navigation.NavHostController

import br.com.aldetra.tv.database.CustomCategoryEntity
import br.com.aldetra.tv.ui.Routes

internal class CustomCategoryEditAction(
    private val nav: NavHostController,
    private val c: CustomCategoryEntity
) : () -> Unit {
    override fun invoke() {
        nav.navigate(Routes.categoryEditor("custom", c.id))
    }
}

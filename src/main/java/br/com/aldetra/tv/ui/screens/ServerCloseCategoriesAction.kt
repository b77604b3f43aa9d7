/*
 * Callback that, when invoked, passes the category-panel visibility and pending list-focus states
 * to closeCategoriesToList.
 */
package br.com.aldetra.tv.ui.screens

import androidx.compose.runtime.MutableState

internal class ServerCloseCategoriesAction(
    private val showCategories: MutableState<Boolean>,
    private val pendingListFocus: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        closeCategoriesToList(showCategories, pendingListFocus)
    }
}

/*
 * Callback that selects the category under the stored key by passing it to selectCategory along
 * with the screen's shared category, focus, panel and pending-focus states.
 */
package br.com.aldetra.tv.ui.screens

import androidx.compose.runtime.MutableState

internal class ServerCategorySelect(
    private val key: String,
    private val category: MutableState<String>,
    private val focusedChannelId: MutableState<String?>,
    private val showCategories: MutableState<Boolean>,
    private val pendingListFocus: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        selectCategory(category, focusedChannelId, showCategories, pendingListFocus, key)
    }
}

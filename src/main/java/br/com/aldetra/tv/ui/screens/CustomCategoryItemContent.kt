/*
 * Renders one user-created category row in a lazy sidebar list as a FocusLongButton labeled with
 * the category name. The row's key "custom:<id>" is compared with category.value to mark it
 * selected and with sidebarFocusKey to attach the shared focus requester. The select, edit and
 * back actions are built from the shared state holders passed in.
 */
package br.com.aldetra.tv.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.navigation.NavHostController

import br.com.aldetra.tv.database.CustomCategoryEntity
import br.com.aldetra.tv.ui.components.FocusLongButton

class CustomCategoryItemContent(
    private val items: List<*>,
    private val nav: NavHostController,
    private val sidebarFocusKey: String,
    private val categoryFocusRequester: FocusRequester,
    private val category: MutableState<String>,
    private val focusedChannelId: MutableState<String?>,
    private val showCategories: MutableState<Boolean>,
    private val pendingListFocus: MutableState<Boolean>
) {
    @Composable operator fun invoke(scope: LazyItemScope, index: Int) {
        // Items must hold only CustomCategoryEntity; any other element makes this cast throw.
        val cat = items[index] as CustomCategoryEntity
        // The "custom:" prefix keeps keys apart from server rows, e.g. id 5 gives "custom:5".
        val key    = "custom:${cat.id}"; val label = cat.name
        // The select action is remembered per key, and the edit action is remembered per nav and
        // entity, so they survive recomposition until those change.
        FocusLongButton(label,
            remember(key) { CustomCategorySelect(key, category, focusedChannelId, showCategories, pendingListFocus) },
            remember(nav, cat) { CustomCategoryEditAction(nav, cat) },
            modifier = Modifier.fillMaxWidth(), selected = category.value == key,
            requester = if (sidebarFocusKey == key) categoryFocusRequester else null,
            onBack = remember { CustomCloseCategoriesAction(showCategories, pendingListFocus) },
            compact = true)
    }
}

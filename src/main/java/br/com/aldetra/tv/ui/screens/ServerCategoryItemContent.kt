/*
 * Renders one server-provided live category row in a lazy sidebar list as a FocusLongButton,
 * showing the user's custom name when one exists. The key "server:<categoryId>" is compared with
 * category.value to mark the row selected and with sidebarFocusKey to attach the shared focus
 * requester.
 */
package br.com.aldetra.tv.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.navigation.NavHostController

import br.com.aldetra.tv.database.CategoryCustomizationEntity
import br.com.aldetra.tv.database.RawLiveCategoryEntity
import br.com.aldetra.tv.ui.components.FocusLongButton

class ServerCategoryItemContent(
    private val items: List<*>,
    private val nav: NavHostController,
    private val sidebarFocusKey: String,
    private val categoryFocusRequester: FocusRequester,
    private val catCustom: State<*>,
    private val category: MutableState<String>,
    private val focusedChannelId: MutableState<String?>,
    private val showCategories: MutableState<Boolean>,
    private val pendingListFocus: MutableState<Boolean>
) {
    @Composable operator fun invoke(scope: LazyItemScope, index: Int) {
        // Items must hold only RawLiveCategoryEntity; any other element makes this cast throw.
        val cat = items[index] as RawLiveCategoryEntity
        val key    = "server:${cat.categoryId}"
        // A user-defined name for this server category, if any, replaces the server's name
        val custom = (catCustom.value as Iterable<*>).firstOrNull {
            (it as CategoryCustomizationEntity).categoryId == cat.categoryId
        } as CategoryCustomizationEntity?
        val label  = custom?.customName ?: cat.name
        // onBack is remembered without keys, so it keeps the state holders from the first
        // composition.
        FocusLongButton(label,
            remember(key) { ServerCategorySelect(key, category, focusedChannelId, showCategories, pendingListFocus) },
            remember(nav, cat) { ServerCategoryEditAction(nav, cat) },
            modifier = Modifier.fillMaxWidth(), selected = category.value == key,
            requester = if (sidebarFocusKey == key) categoryFocusRequester else null,
            onBack = remember { ServerCloseCategoriesAction(showCategories, pendingListFocus) },
            compact = true)
    }
}

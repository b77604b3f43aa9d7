/*
 * Renders one live category of a lazy list as a parental-block row whose item key depends on the
 * selected server. The server and profile are read from state on each composition, so switching
 * either recomposes the row.
 */
package br.com.aldetra.tv.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import br.com.aldetra.tv.database.RawLiveCategoryEntity
import br.com.aldetra.tv.database.ServerProfileEntity
import br.com.aldetra.tv.database.UserProfileEntity
import br.com.aldetra.tv.ui.AppViewModel

internal class AdultContentLiveCategoryItem(
    private val items: List<RawLiveCategoryEntity>,
    private val vm: AppViewModel,
    private val parentalAdminAuthorized: Boolean,
    private val parentalAdminSessionKey: String,
    private val server: State<ServerProfileEntity?>,
    private val profile: State<UserProfileEntity?>,
    private val pinConfigured: MutableState<Boolean>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, targetIndex: Int) {
        val category = items[targetIndex]
        // With server id 7 and category id "12", the key built below is "7:12". With no server
        // selected, it is just "12".
        val selectedServer = server.value
        // Scope the category id to the selected server when there is one
        val itemKey = selectedServer?.let { "${it.id}:${category.categoryId}" } ?: category.categoryId
        val parentalAdminAction = remember(vm, parentalAdminSessionKey) { LiveCategoryParentalUnlock(vm, parentalAdminSessionKey) }
        // With no server selected, the PIN-configured flag is passed as false whatever the stored
        // state says.
        ParentalBlockRow(vm, profile.value?.id, "LIVE_CATEGORY", itemKey, category.name, pinConfigured.value && server.value != null, parentalAdminAuthorized, parentalAdminAction)
    }
}

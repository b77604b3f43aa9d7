/*
 * Renders one series category of a lazy list as a parental block row, taking the category from the
 * shared items list by index. It builds a server-scoped key, decides protection from PIN and
 * server state, and supplies a remembered unlock callback.
 */
package br.com.aldetra.tv.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember

import br.com.aldetra.tv.database.SeriesCategoryEntity
import br.com.aldetra.tv.database.ServerProfileEntity
import br.com.aldetra.tv.database.UserProfileEntity
import br.com.aldetra.tv.ui.AppViewModel

class AdultContentSeriesCategoryItem(
    private val items: List<Any?>,
    private val vm: AppViewModel,
    private val parentalAdminAuthorized: Boolean,
    private val parentalAdminSessionKey: String,
    private val serverState: State<ServerProfileEntity?>,
    private val profileState: State<UserProfileEntity?>,
    private val pinConfiguredState: MutableState<Boolean>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // Every item must be a SeriesCategoryEntity, or this cast throws.
        val category = items[index] as SeriesCategoryEntity
        // The category key is scoped to the server when one is selected
        val server = serverState.value
        // For example, server id 3 with category id 12 gives key 3:12, while no server gives just
        // 12.
        val categoryKey = if (server == null) category.categoryId else "${server.id}:${category.categoryId}"
        val profileId = profileState.value?.id
        val name = category.name
        // Protection requires both a configured PIN and a selected server.
        val parentalAdminProtected = (pinConfiguredState.value && serverState.value != null)
        // Keyed on vm and session key, so the callback is recreated only when either changes.
        val onUnlock = remember(vm, parentalAdminSessionKey) { SeriesCategoryParentalUnlock(vm, parentalAdminSessionKey) }
        ParentalBlockRow(
            vm,
            profileId,
            "SERIES_CATEGORY",
            categoryKey,
            name,
            parentalAdminProtected,
            parentalAdminAuthorized,
            onUnlock,
        )
    }
}

/*
 * Renders one custom category of a lazy list as a parental-block row, identified by the category's
 * own id and shown under its stored name.
 */
package br.com.aldetra.tv.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import br.com.aldetra.tv.database.CustomCategoryEntity
import br.com.aldetra.tv.database.UserProfileEntity
import br.com.aldetra.tv.ui.AppViewModel

internal class AdultContentCustomCategoryItem(
    private val items: List<CustomCategoryEntity>,
    private val vm: AppViewModel,
    private val parentalAdminAuthorized: Boolean,
    private val parentalAdminSessionKey: String,
    private val profile: State<UserProfileEntity?>,
    private val pinConfigured: MutableState<Boolean>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, targetIndex: Int) {
        val category = items[targetIndex]
        // The action is remembered per view model and session key. The same instance survives
        // recomposition and is rebuilt only when either value changes.
        val parentalAdminAction = remember(vm, parentalAdminSessionKey) { CustomCategoryParentalUnlock(vm, parentalAdminSessionKey) }
        ParentalBlockRow(vm, profile.value?.id, "CUSTOM_CATEGORY", category.id, category.name, pinConfigured.value, parentalAdminAuthorized, parentalAdminAction)
    }
}

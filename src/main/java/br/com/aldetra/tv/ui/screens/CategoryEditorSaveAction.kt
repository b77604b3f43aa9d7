/*
 * Saves the category editor's edits through the view model's library, then pops the back stack.
 * The name and hidden states are read only when the action runs. A "custom" type updates a copy of
 * the custom category. Any other type writes a customization record under the current server
 * profile.
 */
package br.com.aldetra.tv.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.navigation.NavHostController
import br.com.aldetra.tv.database.CategoryCustomizationEntity
import br.com.aldetra.tv.database.CustomCategoryEntity
import br.com.aldetra.tv.database.RawLiveCategoryEntity
import br.com.aldetra.tv.database.ServerProfileEntity
import br.com.aldetra.tv.ui.AppViewModel
import kotlinx.coroutines.CoroutineScope

/** Saves the edited category (custom or server) and returns to the previous screen. */
internal class CategoryEditorSaveAction(private val type: String, private val customCategory: CustomCategoryEntity?, private val serverCategory: RawLiveCategoryEntity?, private val serverCustomization: CategoryCustomizationEntity?, private val vm: AppViewModel, private val nav: NavHostController, private val name: MutableState<String>, private val hidden: MutableState<Boolean>, private val server: State<ServerProfileEntity?>) : suspend (CoroutineScope) -> Unit {
  override suspend fun invoke(scope: CoroutineScope) {
                  // If the type is custom but customCategory is null, nothing is saved, yet the
                  // back stack still pops.
                  if (type == "custom") {
                      customCategory?.let { cat ->
                          vm.container.library.updateCustomCategory(
                              cat.copy(name = name.value.trim(), hidden = hidden.value)
                          )
                      }
                  } else {
                      // Without a current server profile or a server category, the action returns
                      // early and skips popBackStack.
                      val profileId = server.value?.id ?: return
                      val raw = serverCategory ?: return
                      // Reusing the existing id (0 for a new record) and its sortOrder keeps the
                      // record's place. customName stays null when the trimmed name equals the
                      // server name, e.g. "News " becomes "News".
                      vm.container.library.setCategoryCustomization(
                          CategoryCustomizationEntity(
                              id = serverCustomization?.id ?: 0L,
                              serverId = profileId,
                              categoryId = raw.categoryId,
                              customName = name.value.trim().takeIf { it != raw.name },
                              hidden = hidden.value,
                              sortOrder = serverCustomization?.sortOrder ?: 0
                          )
                      )
                  }
                  nav.popBackStack()
  }
}

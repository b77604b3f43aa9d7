package br.com.aldetra.tv.ui.screens

import androidx.compose.runtime.MutableState
import br.com.aldetra.tv.ui.AppViewModel
import kotlinx.coroutines.CoroutineScope

/** Toggles the parental block for (type, itemId) via the library and stores the new blocked state. */
internal class ParentalBlockToggle(private val vm: AppViewModel, private val profileId: String, private val type: String, private val itemId: String, private val blocked: MutableState<Boolean>) : suspend (CoroutineScope) -> Unit {
  override suspend fun invoke(scope: CoroutineScope) {
                // Stores the result returned by the library rather than flipping the flag locally;
                // if the call throws, blocked keeps its old value.
                blocked.value = vm.container.library.toggleBlocked(profileId, type, itemId)
  }
}

/*
 * Renders one row of the merge candidate list, showing the channel at the given index with its
 * confidence percentage; a click merges that channel into the target channel and then leaves the
 * screen.
 */
package br.com.aldetra.tv.ui.screens

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.navigation.NavHostController
import br.com.aldetra.tv.database.CanonicalChannelEntity
import br.com.aldetra.tv.ui.AppViewModel
import br.com.aldetra.tv.ui.components.FocusButton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// One merge candidate row: clicking merges it into the target channel and goes back.
class MergeCandidateItemContent(
  private val items: List<CanonicalChannelEntity>,
  private val scope: CoroutineScope,
  private val vm: AppViewModel,
  private val targetId: String,
  private val nav: NavHostController
) {
  @Composable
  operator fun invoke(itemScope: LazyItemScope, index: Int) {
    val e = items[index]
    // For displayName "Globo" and confidence 87 the label reads "Globo  ·  87%", with two spaces
    // on each side of the dot.
    val label =
      "${e.displayName}  \u00b7  ${e.confidence}%"
    FocusButton(
      label,
      {
        // popBackStack runs inside the same coroutine after mergeChannels returns, so the screen
        // is left only once the merge call completes; if it throws, the navigation is never
        // reached.
        scope.launch {
          vm.container.library.mergeChannels(targetId, e.id)
          nav.popBackStack()
        }
      },
      Modifier.fillMaxWidth()
    )
  }
}

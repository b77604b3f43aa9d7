/*
 * Renders one entry of a lazy list as a focus button that saves the picked region for a server
 * profile.
 */
package br.com.aldetra.tv.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import br.com.aldetra.tv.database.ServerProfileEntity
import br.com.aldetra.tv.ui.AppViewModel
import br.com.aldetra.tv.ui.components.FocusButton

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private class ServerRegionItemContent(
    private val items: List<String>, private val scope: CoroutineScope, private val vm: AppViewModel, private val entity: ServerProfileEntity
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) { val region = items[index]
        // The save runs in a coroutine on the held scope, not in composition; selected compares
        // with the profile's stored preferred region.
        FocusButton(region, { this.scope.launch { vm.setRegion(entity.id, region) } }, selected = entity.preferredRegion == region)
    }
}

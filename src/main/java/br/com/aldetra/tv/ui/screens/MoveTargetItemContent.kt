/*
 * Renders one destination channel in the list for moving a channel variant. The item at the index
 * is shown with its name and logo, and its click action is a VariantMoveAction built from the
 * variant, that channel, the scope, the view model and the navigation controller.
 */
package br.com.aldetra.tv.ui.screens

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController

import br.com.aldetra.tv.database.CanonicalChannelEntity
import br.com.aldetra.tv.database.ChannelVariantEntity
import br.com.aldetra.tv.ui.AppViewModel
import br.com.aldetra.tv.ui.components.TvListItem

import kotlinx.coroutines.CoroutineScope

class MoveTargetItemContent(
    private val items: List<Any?>,
    private val scope: CoroutineScope,
    private val vm: AppViewModel,
    private val v: ChannelVariantEntity,
    private val nav: NavHostController,
) {

    @Composable
    operator fun invoke(
        itemScope: LazyItemScope,
        index: Int,
    ) {
        // The list must hold only CanonicalChannelEntity values; any other item makes this cast
        // throw a ClassCastException.
        val c = items.get(index) as CanonicalChannelEntity
        // Keyed on all five inputs, so the same click action object is reused across
        // recompositions and rebuilt only when one of them changes.
        val onClick = remember(scope, vm, v, c, nav) {
            VariantMoveAction(scope, vm, v, c, nav)
        }
        TvListItem(
            title = c.displayName,
            subtitle = "Mover esta variante para o canal",
            logoUrl = c.logoUrl,
            modifier = Modifier.fillMaxWidth(),
            86.dp,
            onClick = onClick,
        )
    }

}

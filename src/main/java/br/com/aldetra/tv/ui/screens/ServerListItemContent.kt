/*
 * Shows one saved server profile from a lazy list as a TV card; clicking it hands the profile to
 * an activate action and long-clicking it hands the profile and the shared delete-candidate state
 * to a delete action.
 */
package br.com.aldetra.tv.ui.screens

import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController

import br.com.aldetra.tv.database.ServerProfileEntity
import br.com.aldetra.tv.ui.AppViewModel
import br.com.aldetra.tv.ui.components.TvCard

/** Card for one saved server profile in the server list. */
@Composable
internal fun LazyItemScope.ServerListItemContent(
    items: List<ServerProfileEntity>,
    vm: AppViewModel,
    nav: NavHostController,
    deleteCandidate: MutableState<ServerProfileEntity?>,
    index: Int,
) {
    // The index must lie within items, or this lookup throws.
    val item = items[index]
    // Null status or base URL parts are dropped before joining, so a status of "Online" with no
    // URL gives just "Online".
    TvCard(
        title = item.name,
        subtitle = listOfNotNull(item.status, item.baseUrl).joinToString(" · "),
        modifier = Modifier.width(300.dp),
        onClick =
            remember(vm, item, nav) {
                // Keyed on vm, item and nav, so recomposition reuses the same action object until
                // one of them changes.
                ServerActivateAction(
                    vm = vm,
                    server = item,
                    nav = nav,
                )
            },
        onLongClick = remember(item) { ServerDeleteAction(item, deleteCandidate) },
    )
}

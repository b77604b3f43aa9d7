/*
 * Renders the profile card for lazy-list index i, prefixing a bullet when its id matches the
 * active profile and binding its click to a ProfileActivateAction remembered per view model and
 * entity.
 */
package br.com.aldetra.tv.ui.screens

import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import br.com.aldetra.tv.database.UserProfileEntity
import br.com.aldetra.tv.ui.AppViewModel
import br.com.aldetra.tv.ui.components.TvCard

internal class ProfilesScreenItemContent(
    private val items: List<UserProfileEntity>,
    private val vm: AppViewModel,
    private val active: State<UserProfileEntity?>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
        // Reading active.value during composition recomposes the card when the active profile
        // changes; a null value marks no card.
        items[i].let { entity ->
            TvCard(
                title = (if (active.value?.id == entity.id) "● " else "") + entity.name,
                subtitle = if (entity.isKids) "Perfil infantil" else "Perfil",
                modifier = Modifier.width(230.dp),
                onClick = remember(vm, entity) { ProfileActivateAction(vm, entity) },
            )
        }
    }
}

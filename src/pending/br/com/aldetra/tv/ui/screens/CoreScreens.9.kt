package br.com.aldetra.tv.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController
import br.com.aldetra.tv.ui.AppViewModel
import br.com.aldetra.tv.ui.OperationState
import br.com.aldetra.tv.ui.components.FocusButton
import br.com.aldetra.tv.ui.theme.AppColors

// Content shown by the sync screen when the operation ended with an error.
@Composable
private fun SyncErrorScreen(state: OperationState, model: AppViewModel, profileId: String, controller: NavHostController) {
    Column(Modifier.padding(30.dp, 26.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        Text("Sincronização interrompida", color = AppColors.error, style = MaterialTheme.typography.headlineLarge)
        Spacer(Modifier.height(12.dp))
        // The cast throws unless the caller passes an OperationState.Error, so this screen may
        // only be shown for that state.
        Text((state as OperationState.Error).message, color = AppColors.textPrimary, style = MaterialTheme.typography.bodyLarge)
        Spacer(Modifier.height(8.dp))
        Text(
            "Os dados já salvos foram preservados. O diagnóstico registra a etapa e o erro técnico.",
            color = AppColors.textSecondary,
        )
        Spacer(Modifier.height(22.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            // Retrying starts the sync again for the same profile without leaving this screen.
            FocusButton("Tentar novamente", { model.sync(profileId) })
            FocusButton("Ver diagnóstico", { controller.navigate("diagnostics") })
            FocusButton("Voltar", { controller.popBackStack() })
        }
    }
}

@Composable
fun MainNav(nav: NavHostController, current: String, currentFocusRequester: FocusRequester? = null, onItemFocused: (() -> Unit)? = null) = Unit

// Horizontal row of navigation entries.
@Composable
private fun MainNavRow(
    items: List<Destination>,
    current: String,
    nav: NavHostController,
    currentFocusRequester: FocusRequester?,
    onItemFocused: (() -> Unit)?,
) {
    LazyRow(
        Modifier.fillMaxWidth().padding(10.dp, 6.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // An entry counts as selected only when its route equals current exactly. The selected
        // entry gets a leading dot and the primary button style.
        items(items) { item ->
            MainNavItem(item, item.route == current, nav, currentFocusRequester, onItemFocused)
        }
    }
}

@Composable
private fun MainNavItem(
    item: Destination,
    selected: Boolean,
    nav: NavHostController,
    currentFocusRequester: FocusRequester?,
    onItemFocused: (() -> Unit)?,
) {
    FocusButton(
        if (selected) "● ${item.label}" else item.label,
        {
            // Going through Menu with saveState and restoreState keeps each destination's state
            // when the user switches entries. The back stack stays at Menu plus one destination,
            // and launchSingleTop stops a repeat press from stacking a second copy.
            nav.navigate(item.route) {
                launchSingleTop = true
                restoreState = true
                popUpTo(Destinations.Menu.route) { saveState = true }
            }
        },
        Modifier
            .then(currentFocusRequester?.let { Modifier.focusRequester(it) } ?: Modifier)
            .onFocusChanged { if (it.isFocused) onItemFocused?.invoke() },
        secondary = !selected,
    )
}

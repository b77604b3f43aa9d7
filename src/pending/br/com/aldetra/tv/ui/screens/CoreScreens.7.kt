package br.com.aldetra.tv.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.NavHostController
import br.com.aldetra.tv.core.BrazilianStates
import br.com.aldetra.tv.ui.AppViewModel
import br.com.aldetra.tv.ui.OperationState
import br.com.aldetra.tv.ui.Routes
import br.com.aldetra.tv.ui.components.FocusButton
import br.com.aldetra.tv.ui.components.LoadingState
import br.com.aldetra.tv.ui.components.TvPageHeader
import br.com.aldetra.tv.ui.components.TvPanel
import br.com.aldetra.tv.ui.theme.AppColors

/**
 * Passing null records that no region was chosen; it then follows the same route to sync as
 * picking a state.
 */
private fun chooseRegion(model: AppViewModel, playlistId: String, controller: NavHostController) {
    model.setRegion(playlistId, null); controller.navigate(Routes.sync(playlistId))
}

@Composable
private fun ColumnScope.regionScreenContent(
    model: AppViewModel, playlistId: String, controller: NavHostController
) {
    TvPageHeader("Qual é seu estado?", "Isso prioriza afiliadas regionais. Você pode alterar a preferência por canal depois.")
    Spacer(Modifier.height(22.dp))
    FocusButton("Não definir região", { chooseRegion(model, playlistId, controller) }, Modifier.fillMaxWidth())
    Spacer(Modifier.height(12.dp))
    // The max height bounds the lazy grid inside the column, so it scrolls within 340dp instead of
    // needing unbounded height.
    LazyVerticalGrid(
        columns = GridCells.Fixed(6),
        modifier = Modifier.fillMaxWidth().heightIn(max = 340.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        // Each state code sets the region first, then opens sync for the same playlist.
        items(BrazilianStates.codes) { uf ->
            OutlinedButton(
                onClick = { model.setRegion(playlistId, uf); controller.navigate(Routes.sync(playlistId)) },
                modifier = Modifier.fillMaxWidth()
            ) { Text(uf) }
        }
    }
}

@Composable
fun SyncScreen(vm: AppViewModel, nav: NavHostController, serverId: String) {
    // Collection pauses while the screen is below the started lifecycle state.
    val op by vm.operation.collectAsStateWithLifecycle()
    // Starts a sync whenever the server changes.
    LaunchedEffect(serverId) { vm.sync(serverId) }
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        // Binding op to a local gives a stable value, so the when branches can smart-cast it; a
        // delegated property can't be smart-cast directly.
        when (val current = op) {
            is OperationState.Working ->
                TvPanel(Modifier.widthIn(max = 760.dp).fillMaxWidth().padding(28.dp)) { syncWorkingContent(current, vm, nav) }
            is OperationState.Success ->
                TvPanel(Modifier.widthIn(max = 760.dp).fillMaxWidth().padding(28.dp)) { syncSuccessContent(current, vm, nav) }
            is OperationState.Error ->
                Surface(Modifier.widthIn(max = 760.dp).fillMaxWidth().padding(28.dp), RoundedCornerShape(18.dp), AppColors.surface, AppColors.textPrimary, border = BorderStroke(1.dp, AppColors.error.copy(alpha = .7f))) { syncErrorContent(current, vm, serverId, nav) }
            else -> LoadingState()
        }
    }
}

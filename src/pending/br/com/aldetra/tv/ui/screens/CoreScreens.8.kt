package br.com.aldetra.tv.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController
import br.com.aldetra.tv.ui.AppViewModel
import br.com.aldetra.tv.ui.OperationState
import br.com.aldetra.tv.ui.resetTo
import br.com.aldetra.tv.ui.components.FocusButton
import br.com.aldetra.tv.ui.theme.AppColors

// Content blocks of the sync screen: the in-progress view and the ready view.

@Composable
private fun ColumnScope.SyncingContent(state: OperationState, model: AppViewModel, controller: NavHostController) {
    // Callers must pass a Working state; any other subtype throws ClassCastException here.
    val w = state as OperationState.Working
    Row(verticalAlignment = Alignment.CenterVertically) {
        CircularProgressIndicator(Modifier.size(38.dp), color = AppColors.Primary)
        Spacer(Modifier.width(18.dp))
        Column {
            Text("Atualizando biblioteca", color = AppColors.TextPrimary, style = MaterialTheme.typography.headlineMedium)
            Text(w.message, color = AppColors.TextSecondary)
        }
    }
    // The bar and counter are shown only when total is positive. The fraction is done over total,
    // e.g. 30 of 120 gives 0.25, and coerceAtLeast(1) keeps the division from ever being by zero.
    if (w.total > 0) {
        Spacer(Modifier.height(20.dp))
        LinearProgressIndicator(
            progress = { w.done.toFloat() / w.total.coerceAtLeast(1) },
            modifier = Modifier.fillMaxWidth(),
            color = AppColors.Primary,
            trackColor = AppColors.SurfaceAlt,
        )
        Spacer(Modifier.height(6.dp))
        Text("${w.done} / ${w.total}", color = AppColors.TextMuted, style = MaterialTheme.typography.bodySmall)
    }
    Spacer(Modifier.height(20.dp))
    // The sync is cancelled before this screen is popped.
    FocusButton("Cancelar", onClick = { model.cancelSync(); controller.popBackStack() })
}

@Composable
private fun ColumnScope.ReadyContent(state: OperationState, model: AppViewModel, controller: NavHostController) {
    Text("Biblioteca pronta", color = AppColors.Success, style = MaterialTheme.typography.headlineLarge)
    Spacer(Modifier.height(10.dp))
    // Callers must pass a Success state; any other subtype throws ClassCastException.
    Text((state as OperationState.Success).message, color = AppColors.TextSecondary)
    Spacer(Modifier.height(24.dp))
    Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
        // The operation is cleared before navigating to "live" with resetTo.
        FocusButton("Entrar na TV", onClick = { model.clearOperation(); controller.resetTo("live") })
        // Unlike the button above, this leaves the operation uncleared.
        FocusButton("Ver organização", onClick = { controller.navigate("mapping-diagnostics") })
    }
}

package br.com.aldetra.tv.ui.screens

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController
import br.com.aldetra.tv.ui.AppViewModel
import br.com.aldetra.tv.ui.components.FocusButton
import br.com.aldetra.tv.ui.theme.AppColors

// Settings screen sections: the import/export content, the parental control entry
// and the diagnostics entry. Composables used here but declared elsewhere:
// @Composable fun SettingsPanel(s: String, content: @Composable ColumnScope.() -> Unit)
// @Composable private fun SettingsActionRow(content: @Composable ColumnScope.() -> Unit)

@Composable private fun ColumnScope.ImportExportContent(
    exportPicker: ManagedActivityResultLauncher<String, Uri?>,
    importPicker: ManagedActivityResultLauncher<Array<String>, Uri?>,
    profileState: State<UserProfileEntity?>,
    showRestoreDialog: MutableState<Boolean>,
) {
    // All three actions stay disabled while profileState holds null, so export, import and restore
    // never run without a loaded profile.
    SettingsActionRow {
        FocusButton(
            text = "Exportar",
            onClick = { exportPicker.launch("aldetra-customizacoes.json") },
            enabled = profileState.value != null,
        )
        // Both JSON and plain-text MIME types are accepted, so a file the picker labels as text
        // can still be chosen.
        FocusButton(
            text = "Importar",
            onClick = { importPicker.launch(arrayOf("application/json", "text/plain")) },
            enabled = profileState.value != null,
        )
        // This only raises the dialog flag; nothing is restored until the dialog acts on it.
        FocusButton(
            text = "Restaurar ajustes",
            onClick = { showRestoreDialog.value = true },
            enabled = profileState.value != null,
        )
    }
    Spacer(Modifier.height(8.dp))
    Text("Credenciais Xtream não são exportadas por padrão.", color = AppColors.textSecondary)
}

@Composable private fun LazyItemScope.ParentalControlItem(model: AppViewModel, controller: NavHostController) {
    SettingsPanel("Controle parental") {
        // Label and colour both follow hasPin(): success colour when a PIN exists, warning
        // otherwise.
        Text(
            if (model.container.pinManager.hasPin()) "PIN configurado" else "PIN ainda não configurado",
            color = if (model.container.pinManager.hasPin()) AppColors.success else AppColors.warning,
            style = MaterialTheme.typography.titleMedium,
        )
        Spacer(Modifier.height(8.dp))
        Text(
            "Defina o PIN e escolha quais categorias ou canais exigirão desbloqueio para assistir.",
            color = AppColors.textSecondary,
        )
        Spacer(Modifier.height(12.dp))
        FocusButton("Configurar conteúdos adultos", { controller.navigate("adult-content") })
    }
}

@Composable private fun LazyItemScope.DiagnosticsItem(controller: NavHostController) {
    SettingsPanel("Diagnóstico") {
        SettingsActionRow {
            // These route strings must match destinations in the navigation graph;
            // NavController.navigate throws on an unknown route.
            FocusButton("Servidor", { controller.navigate("diagnostics") })
            FocusButton("EPG", { controller.navigate("epg-diagnostics") })
            FocusButton("Mapeamentos", { controller.navigate("mapping-diagnostics") })
        }
    }
}

package br.com.aldetra.tv.ui.screens

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import br.com.aldetra.tv.database.ServerProfileEntity
import br.com.aldetra.tv.database.UserProfileEntity
import br.com.aldetra.tv.ui.AppViewModel
import br.com.aldetra.tv.ui.components.FocusButton
import br.com.aldetra.tv.ui.components.TvPanel
import br.com.aldetra.tv.ui.theme.AppColors
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.launch

@Composable
private fun LazyItemScope.TemporaryDataItem(context: Context, serverState: State<ServerProfileEntity?>, scope: kotlinx.coroutines.CoroutineScope, model: AppViewModel) {
    SettingsPanel("Dados temporários") {
        SettingsActionRow {
            // The EPG button only appears while a server is selected; with none, only the
            // image-cache button is shown.
            selectedServer(serverState)?.also { server ->
                val clearEpg = remember(scope, model, server) { { scope.launch { model.clearEpg(server) }; Unit } }
                FocusButton("Limpar EPG", clearEpg)
            }
            val clearImageCache = remember(this, context) {
                {
                    // Any failure while deleting the image cache is swallowed, so the toast below
                    // still shows.
                    runCatching { context.cacheDir.resolve("image_cache").deleteRecursively() }
                    Toast.makeText(context, "Cache de imagens limpo", Toast.LENGTH_SHORT).show()
                }
            }
            FocusButton("Limpar cache de imagens", clearImageCache)
        }
        Spacer(Modifier.height(8.dp))
        Text(
            "Favoritos, histórico e personalizações não são removidos por estas ações.",
            color = AppColors.textSecondary,
        )
    }
}
@Composable
private fun RestoreButton(userState: State<UserProfileEntity?>, scope: kotlinx.coroutines.CoroutineScope, model: AppViewModel, dialogVisible: androidx.compose.runtime.MutableState<Boolean>) {
    val restore = remember(userState, scope, model) {
        {
            // The dialog closes first; if no user is selected, closing it is all that happens.
            setDialogVisible(dialogVisible, false)
            selectedUser(userState)?.let { user -> scope.launch { model.restoreUser(user) } }
            Unit
        }
    }
    FocusButton(label = "Restaurar", action = restore)
}

@Composable
private fun CancelButton(dialogVisible: androidx.compose.runtime.MutableState<Boolean>) {
    val cancel = remember { { setDialogVisible(dialogVisible, false); Unit } }
    FocusButton(label = "Cancelar", action = cancel)
}

/**
 * Formats in the device's default time zone, e.g. 0 ms gives "01/01/1970 00:00" only under UTC. A
 * new formatter is built on each call rather than shared.
 */
private fun licenseDate(ms: Long): String =
    SimpleDateFormat("dd/MM/yyyy HH:mm", Locale("pt", "BR")).format(Date(ms))

@Composable
private fun SettingsPanel(title: String, content: @Composable ColumnScope.() -> Unit) {
    TvPanel(Modifier.fillMaxWidth()) {
        Text(title, color = AppColors.textPrimary, style = MaterialTheme.typography.titleLarge)
        Spacer(Modifier.height(12.dp))
        content()
    }
}

@Composable
private fun SettingsActionRow(content: @Composable ColumnScope.() -> Unit) {
    // Stacks the actions vertically with 8 dp between them.
    Column(verticalArrangement = Arrangement.spacedBy(8.dp), content = content)
}

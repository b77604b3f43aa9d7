package br.com.aldetra.tv.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController
import br.com.aldetra.tv.database.CategoryCustomizationEntity
import br.com.aldetra.tv.database.CustomCategoryEntity
import br.com.aldetra.tv.database.RawLiveCategoryEntity
import br.com.aldetra.tv.database.ServerProfileEntity
import br.com.aldetra.tv.ui.AppViewModel
import br.com.aldetra.tv.ui.components.FocusButton
import br.com.aldetra.tv.ui.components.TvSettingToggle
import br.com.aldetra.tv.ui.components.TvTextField
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Panel content of the category editor: display name, hide toggle and the save/cancel actions.
@Composable
fun ColumnScope.CategoryEditorFields(
    editorName: MutableState<String>,
    editorHidden: MutableState<Boolean>,
    scope: CoroutineScope,
    type: String,
    local: CustomCategoryEntity?,
    viewModel: AppViewModel,
    activeServer: State<ServerProfileEntity?>,
    raw: RawLiveCategoryEntity?,
    existing: CategoryCustomizationEntity?,
    navController: NavHostController,
) {
    // Keyed on the state object, so one lambda instance survives recompositions while the text
    // changes.
    val nameChanged = remember(editorName) { { value: String -> editorName.value = value } }
    TvTextField(
        value = editorName.value,
        onValueChange = nameChanged,
        label = "Nome exibido",
        modifier = Modifier.fillMaxWidth(),
    )
    Spacer(Modifier.height(12.dp))
    // Read once so the description text and the toggle's checked value always agree within a
    // composition.
    val hidden = editorHidden.value
    val description = if (hidden) {
        "A categoria está oculta das listas. Desative para torná-la visível novamente."
    } else {
        "A categoria está visível nas listas."
    }
    val hiddenChanged = remember(editorHidden) { { value: Boolean -> editorHidden.value = value } }
    TvSettingToggle("Ocultar categoria", description, hidden, onCheckedChange = hiddenChanged)
    Spacer(Modifier.height(16.dp))
    Row(
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // Every captured value is a key, so the lambda is rebuilt whenever one changes rather than
        // keeping stale arguments. Typing does not rebuild it, because the name is read through
        // its state object.
        val saveAction = remember(
            scope, editorName, type, local, viewModel, editorHidden, activeServer, raw, existing, navController
        ) {
            {
                // Re-checked at click time because the remembered lambda reads the live state. A
                // blank name never starts a save, even if a click arrives before the button is
                // disabled.
                if (editorName.value.isNotBlank()) {
                    scope.launch {
                        saveCategoryEditor(
                            type = type,
                            local = local,
                            raw = raw,
                            existing = existing,
                            viewModel = viewModel,
                            navController = navController,
                            editorName = editorName,
                            editorHidden = editorHidden,
                            activeServer = activeServer,
                        )
                    }
                }
            }
        }
        FocusButton(
            "Salvar",
            onClick = saveAction,
            enabled = editorName.value.isNotBlank()
        )
        // Only leaves the screen; this action writes nothing to the database.
        val cancelAction: () -> Unit = remember(navController) { { navController.popBackStack() } }
        FocusButton("Cancelar", onClick = cancelAction)
    }
}

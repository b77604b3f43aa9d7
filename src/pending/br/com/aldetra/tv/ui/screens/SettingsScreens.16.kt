package br.com.aldetra.tv.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.NavHostController
import br.com.aldetra.tv.ui.AppViewModel
import br.com.aldetra.tv.ui.components.EmptyState
import br.com.aldetra.tv.ui.components.FocusButton
import br.com.aldetra.tv.ui.components.TvPageHeader
import br.com.aldetra.tv.ui.components.TvPanel

// Edits a single category: a custom one ("custom") or one coming from the server ("server").
@Composable
fun CategoryEditorScreen(
    vm: AppViewModel,
    nav: NavHostController,
    type: String,
    categoryId: String
) {
    val liveCategories by vm.liveCategories.collectAsStateWithLifecycle()
    val customizations by vm.categoryCustomizations.collectAsStateWithLifecycle()
    val customCategories by vm.customCategories.collectAsStateWithLifecycle()
    val activeServer by vm.activeServer.collectAsStateWithLifecycle()
    val scope = rememberCoroutineScope()
    // The type test sits inside the predicate, so at most one of customCategory or serverCategory
    // is ever non-null.
    val customCategory = remember(customCategories, type, categoryId) {
        customCategories.firstOrNull { type == "custom" && it.id == categoryId }
    }
    val serverCategory = remember(liveCategories, type, categoryId) {
        liveCategories.firstOrNull { type == "server" && it.categoryId == categoryId }
    }
    val customization = remember(customizations, type, categoryId) {
        customizations.firstOrNull { type == "server" && it.categoryId == categoryId }
    }
    // Precedence is the custom category name, then the customization's customName, then the server
    // name. A customization with a null customName still falls back to the server name, and empty
    // is used when nothing matches.
    val originalName = customCategory?.name ?: customization?.customName ?: serverCategory?.name.orEmpty()
    val originalHidden = customCategory?.hidden ?: customization?.hidden ?: false
    // The draft is keyed on originalName, so any change to the stored name, such as a refresh or a
    // save, discards unsaved typing and restarts from the new value. The same applies to hidden.
    var name by remember(type, categoryId, originalName) { mutableStateOf(originalName) }
    var hidden by remember(type, categoryId, originalHidden) { mutableStateOf(originalHidden) }

    Column(Modifier.fillMaxSize().padding(horizontal = 30.dp, vertical = 24.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The ":my-tv" suffix only affects the subtitle of non-server categories.
            TvPageHeader("Editar categoria", if (type == "server") "Categoria do servidor" else if (categoryId.endsWith(":my-tv")) "Minha TV" else "Categoria personalizada")
            Spacer(Modifier.weight(1f))
            FocusButton("Voltar", { nav.popBackStack() })
        }

        Spacer(Modifier.height(18.dp))
        // A missing customization is fine; a server category just has no overrides yet.
        if ((type == "custom" && customCategory == null) || (type == "server" && serverCategory == null)) {
            EmptyState("Categoria não encontrada", "Ela pode ter sido removida ou o servidor atual foi alterado.", "Voltar", { nav.popBackStack() })
        } else {
            TvPanel(Modifier.fillMaxWidth()) {
                CategoryEditorScreenContent(
                    name = name,
                    onNameChange = { name = it },
                    hidden = hidden,
                    onHiddenChange = { hidden = it },
                    scope = scope,
                    type = type,
                    customCategory = customCategory,
                    vm = vm,
                    activeServer = activeServer,
                    serverCategory = serverCategory,
                    customization = customization,
                    nav = nav
                )
            }
        }
    }
}

package br.com.aldetra.tv.ui.screens

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController
import br.com.aldetra.tv.ui.AppViewModel
import br.com.aldetra.tv.ui.components.FocusButton
import br.com.aldetra.tv.ui.components.TvSettingToggle
import br.com.aldetra.tv.ui.components.TvTextField
import br.com.aldetra.tv.ui.theme.AppColors

@Composable
private fun ProfilesScreen(
    model: AppViewModel,
    controller: NavHostController,
) {

    val name = remember { mutableStateOf("") }

    val child = remember { mutableStateOf(false) }

    // Requesters are remembered so focusProperties and focusRequester keep pointing at the same
    // instances across recompositions.
    val createFocus = remember { FocusRequester() }

    val nameFocus = remember { FocusRequester() }
    val firstFocus = remember { FocusRequester() }

    Text("Novo perfil", style = MaterialTheme.typography.titleLarge, color = AppColors.textPrimary)

    Spacer(Modifier.height(12.dp))

    // Moving next from the name field goes to the toggle, which carries createFocus, not to the
    // button.
    TvTextField(name.value, { name.value = it }, "Nome", focusRequester = nameFocus, nextFocusRequester = createFocus, modifier = Modifier.fillMaxWidth())

    Spacer(Modifier.height(10.dp))

    TvSettingToggle(
        "Perfil infantil",
        "Identifica o perfil como infantil; os bloqueios continuam sob seu controle.",
        child.value,
        modifier = Modifier
            .focusRequester(createFocus)
            .focusProperties {
                // Vertical focus chain: name field -> toggle -> create button
                up = nameFocus
                down = firstFocus
            },
    ) {
        child.value = it
    }

    Spacer(Modifier.height(12.dp))

    FocusButton(
        "Criar perfil",
        {
            // The button is already disabled for blank names, but the click handler checks again
            // so whitespace-only names are never created. The name is stored trimmed.
            if (name.value.isNotBlank()) {
                model.createProfile(name.value.trim(), child.value)
                // Clearing both fields after creation means the next profile starts empty and
                // non-child. A blank name also disables the button again.
                name.value = ""
                child.value = false
            }
        },
        modifier = Modifier
            .focusRequester(firstFocus)
            .focusProperties {
                // Moving up from the button returns to the toggle, closing the chain in both
                // directions.
                up = createFocus
            },
        enabled = name.value.isNotBlank(),
    )
}

@Composable
private fun ParentalScreen(
    model: AppViewModel,
    controller: NavHostController,
) {

    Text("Controle parental", style = MaterialTheme.typography.titleLarge, color = AppColors.textPrimary)

    Spacer(Modifier.height(12.dp))

    // Both the label and its colour come from hasPin(), so they always agree.
    Text(if (model.container.pinManager.hasPin()) "PIN configurado" else "PIN não configurado", color = if (model.container.pinManager.hasPin()) AppColors.success else AppColors.warning)

    Text("PIN, categorias bloqueadas e canais individuais são configurados em Conteúdos adultos.", color = AppColors.textSecondary, modifier = Modifier.padding(top = 6.dp))

    Spacer(Modifier.height(12.dp))

    FocusButton("Configurar conteúdos adultos", { controller.navigate("adult-content") })
}

package br.com.aldetra.tv.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.NavHostController
import br.com.aldetra.tv.ui.AppViewModel
import br.com.aldetra.tv.ui.components.FocusButton
import br.com.aldetra.tv.ui.components.TvPageHeader
import br.com.aldetra.tv.ui.components.TvPanel

/**
 * Profile list, active-profile picker and a form that creates profiles. Profiles made here always
 * get a null PIN; only the name and the parental-control flag come from the form.
 */
@Composable
fun ProfilesScreen(vm: AppViewModel, nav: NavHostController) {
    val profiles by vm.profiles.collectAsStateWithLifecycle()
    val activeProfile by vm.activeProfile.collectAsStateWithLifecycle()
    // Form state uses plain remember, so it lasts across recompositions but is lost when this
    // screen leaves composition.
    var profileName by remember { mutableStateOf("") }
    var isChild by remember { mutableStateOf(false) }
    val mainFocus = remember { FocusRequester() }
    val pinFocus = remember { FocusRequester() }
    val saveFocus = remember { FocusRequester() }

    Column(Modifier.fillMaxSize().padding(horizontal = 32.dp, vertical = 26.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            TvPageHeader(
                title = "Perfis e controle parental",
                subtitle = "Favoritos, hist\u00f3rico e continuar assistindo permanecem separados por perfil.",
            )
            // The weighted spacer takes the leftover width and pushes "Voltar" to the right edge
            // of the header row.
            Spacer(Modifier.weight(1f))
            FocusButton("Voltar", { nav.popBackStack() })
        }
        Spacer(Modifier.height(18.dp))
        LazyRow(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            // Keying by id keeps each card's state and focus tied to its profile when the list
            // changes. Ids must be unique, because LazyRow rejects duplicate keys.
            items(profiles, key = { it.id }) { profile ->
                PickCard(
                    title = profile.name,
                    subtitle = null,
                    selected = activeProfile?.id == profile.id,
                    leadingText = "\u25CF",
                    modifier = Modifier.width(230.dp),
                    onClick = { vm.selectProfile(profile) },
                )
            }
        }
        Spacer(Modifier.height(22.dp))
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(16.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // This panel and the one below both use weight 1f, so each gets half of the row's
            // width.
            TvPanel(Modifier.weight(1f)) {
                Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                    Text("Criar perfil", color = AppText, style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
                    OutlinedTextField(
                        profileName,
                        { profileName = it },
                        label = { Text("Nome") },
                        singleLine = true,
                        modifier = Modifier.fillMaxWidth().focusRequester(mainFocus),
                        colors = tvTextFieldColors(),
                    )
                    Row(
                        Modifier.fillMaxWidth(),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.SpaceBetween,
                    ) {
                        Column(Modifier.weight(1f)) {
                            Text("Controle parental", color = AppText, fontWeight = FontWeight.SemiBold)
                            Text("Oculta conteúdo marcado como adulto.", color = AppMuted, style = MaterialTheme.typography.bodySmall)
                        }
                        // The label shows the current value of isChild, and each click flips it.
                        FocusButton(
                            modifier = Modifier.focusRequester(pinFocus),
                            text = if (isChild) "Ligado" else "Desligado",
                            icon = "\u26BF",
                            onClick = { isChild = !isChild },
                        )
                    }
                    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                        // The form is cleared right after createProfile is called, whatever the
                        // name was. Clearing isChild back to false means the next profile starts
                        // with parental control off.
                        FocusButton(
                            modifier = Modifier.focusRequester(saveFocus),
                            text = "Salvar perfil",
                            icon = "+",
                            onClick = {
                                vm.createProfile(profileName, pin = null, isChild = isChild)
                                profileName = ""
                                isChild = false
                            },
                        )
                    }
                }
            }
            TvPanel(Modifier.weight(1f)) {
                FocusButton("Abrir navegação", { nav.tvNavigate(Destinations.HOME) }, primary = false)
            }
        }
    }
}

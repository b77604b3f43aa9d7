package br.com.aldetra.tv.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController
import br.com.aldetra.tv.ui.AppViewModel
import br.com.aldetra.tv.ui.components.FocusButton
import br.com.aldetra.tv.ui.components.FocusCard
import br.com.aldetra.tv.ui.components.TvPageHeader

// Profile selection screen: a header, a row of profile cards and a button that opens the profile manager.
@Composable
fun ProfileSelectScreen(model: AppViewModel, nav: NavHostController) {
    val activeProfiles by model.profiles.collectAsState()
    BoxWithConstraints(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        // Screens narrower than 900dp use 210dp cards instead of 250dp so more profiles fit in the
        // row.
        val compact = maxWidth < 900.dp
        val cardWidth = if (compact) 210.dp else 250.dp
        Column(
            Modifier.fillMaxSize().padding(horizontal = 44.dp, vertical = 36.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            TvPageHeader("Quem está assistindo?", "Favoritos, histórico e continuar assistindo ficam separados por perfil.")
            Spacer(Modifier.height(30.dp))
            LazyRow(horizontalArrangement = Arrangement.spacedBy(18.dp)) {
                // Keying by profile id keeps each card's state and focus tied to its profile when
                // the list changes.
                items(activeProfiles, key = { it.id }) { profile ->
                    val isSelected = profile.id == model.selectedProfileId
                    FocusCard(
                        title = profile.name,
                        subtitle = if (isSelected) "Perfil selecionado" else "Toque para entrar",
                        width = cardWidth,
                        badge = if (profile.pinHash != null) "PIN" else null,
                        large = true,
                        selected = isSelected,
                        onClick = {
                            model.selectProfile(profile) {
                                // Navigation runs inside the callback passed to selectProfile,
                                // never directly from the click.
                                nav.navigate("home") {
                                    // Removing everything up to and including "profiles" means
                                    // Back from home leaves the app instead of returning to
                                    // profile selection.
                                    popUpTo("profiles") { inclusive = true }
                                    // Keeps a repeated click from stacking a second home entry.
                                    launchSingleTop = true
                                }
                            }
                        }
                    )
                }
            }
            Spacer(Modifier.height(26.dp))
            FocusButton("Gerenciar perfis") { nav.navigate("profiles") }
        }
    }
}

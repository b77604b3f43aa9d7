package br.com.aldetra.tv.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ManageAccounts
import androidx.compose.material.icons.outlined.PersonOff
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.NavHostController
import br.com.aldetra.tv.repository.StartupDestination
import br.com.aldetra.tv.ui.AppViewModel
import br.com.aldetra.tv.ui.Routes
import br.com.aldetra.tv.ui.components.LoadingState
import br.com.aldetra.tv.ui.resetTo
import kotlinx.coroutines.flow.first

@Composable
fun BootstrapScreen(vm: AppViewModel, nav: NavHostController) {
    LoadingState("Abrindo biblioteca...")
    // Keyed on Unit so the routing runs once when the screen enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) {
        val servers = vm.container.database.serverDao().allNow()
        if (servers.isEmpty()) {
            // Nenhuma lista configurada: abre o cadastro de servidores.
            nav.resetTo("servers")
            return@LaunchedEffect
        }
        // Never empty here because of the check above. Prefer the active server and fall back to
        // the first one.
        val server = servers.firstOrNull { it.isActive } ?: servers.first()
        // Only the fallback server needs activating, so it becomes the active one.
        if (!server.isActive) vm.activateServer(server.id)
        // Destino inicial conforme as configuracoes tecnicas.
        val technical = vm.container.settings.technical.first()
        // HOME and LIVE leave the effect right away. Only LAST_CHANNEL goes on and yields the
        // profile used for the lookup.
        val profileId = when (technical.startupDestination) {
            StartupDestination.HOME -> { nav.resetTo("home"); return@LaunchedEffect }
            StartupDestination.LIVE -> { nav.resetTo("live"); return@LaunchedEffect }
            StartupDestination.LAST_CHANNEL -> vm.container.library.activeProfileId()
        }
        val lastId = vm.container.library.lastLiveChannelId(profileId, server.id)
        // With no remembered channel, startup lands on the live list.
        if (lastId == null) {
            nav.resetTo("live")
        } else {
            val myTvKey = "$profileId:my-tv"
            val fromMyTv = vm.container.library.isMyTvChannel(lastId)
            // Only My TV channels get a return route. For profile "p1" it is "custom:p1:my-tv", so
            // the player goes back to that list.
            val returnRoute = if (fromMyTv) "custom:$myTvKey" else null
            // All three must hold. The block keys are only queried when hiding is enabled and a
            // PIN exists.
            val requiresPin = technical.hideBlockedContent &&
                vm.container.pinManager.hasPin() &&
                vm.container.library.liveBlockKeys(profileId, lastId, returnRoute).isNotEmpty()
            // Live goes in first so the player sits above it and Back returns to live. When a PIN
            // is required, startup stops on live.
            nav.resetTo("live")
            if (!requiresPin) {
                // launchSingleTop keeps a second player entry off the back stack.
                nav.navigate(Routes.player(lastId, returnRoute)) { launchSingleTop = true }
            }
        }
    }
}

// ---- Perfis ----

@Composable
fun ProfileSelectScreen(vm: AppViewModel, nav: NavHostController) {
    val profiles by vm.profiles.collectAsStateWithLifecycle()
    BoxWithConstraints(Modifier.fillMaxSize()) {
        // Below 900dp the side panel is dropped, and its heading and buttons move into the main
        // column.
        val compact = maxWidth < 900.dp
        Row(Modifier.fillMaxSize()) {
            // Coluna editorial: separa a saudacao e a acao "trocar de perfil"
            // dos perfis em si. Em telas estreitas cai para um cardinal vertical
            // menor, mantendo os cards navegaveis sem zona cega.
            if (!compact) {
                AttentionPanel(start = true, modifier = Modifier.weight(0.35f)) {
                    Column(
                        verticalArrangement = Arrangement.spacedBy(14.dp),
                        modifier = Modifier.fillMaxSize().padding(36.dp),
                    ) {
                        UiKicker("Quem esta assistindo?")
                        UiSectionTitle("Perfis")
                        Text(
                            "Listas, favoritos, historico e continuar assistindo sao " +
                                "isolados por perfil.",
                            style = MaterialTheme.typography.bodyMedium,
                            color = SmartMuted,
                        )
                        UiActionButton("Gerenciar perfis", Icons.Outlined.ManageAccounts,
                            variant = UiButtonVariant.Secondary) {
                            nav.navigate(Routes.ProfileManage.value)
                        }
                        // Pushes the last button to the bottom of the panel.
                        Spacer(Modifier.weight(1f))
                        UiActionButton("Manter login atual", Icons.Outlined.PersonOff,
                            variant = UiButtonVariant.Tertiary) {
                            vm.selectProfile("")
                            // Resetting to Bootstrap reruns startup routing under the new
                            // selection.
                            nav.resetTo(Routes.Bootstrap.value)
                        }
                    }
                }
            }
            // Weights 0.35 and 0.65 add up to the full row. In compact mode this column takes it
            // all.
            Column(
                verticalArrangement = Arrangement.spacedBy(16.dp),
                modifier = Modifier
                    .fillMaxHeight()
                    .weight(if (compact) 1f else 0.65f)
                    .padding(if (compact) 32.dp else 44.dp),
            ) {
                if (compact) {
                    UiKicker("Quem esta assistindo?")
                    UiSectionTitle("Perfis")
                }
                UiFocusRow {
                    // Keying by id keeps each card's focus and state tied to its profile when the
                    // list changes.
                    items(profiles, key = { it.id }) { profile ->
                        TvSelectCard(
                            title = profile.name,
                            subtitle = "Abrir perfil",
                            uiState = TvViewState.Ready,
                            color = profile.avatarColor,
                            modifier = Modifier.width(300.dp).height(200.dp),
                            onClick = {
                                vm.selectProfile(profile.id)
                                nav.resetTo(Routes.Bootstrap.value)
                            },
                        )
                    }
                }

                if (profiles.isEmpty()) {
                    UiEmptyState(
                        title = "Nenhum perfil ativo",
                        message = "Crie um perfil para separar favoritos, historico e " +
                            "continuar assistindo.",
                    )
                }

                if (compact) {
                    UiActionButton("Gerenciar perfis", Icons.Outlined.ManageAccounts,
                        variant = UiButtonVariant.Secondary) {
                        nav.navigate(Routes.ProfileManage.value)
                    }
                    UiActionButton("Manter login atual", Icons.Outlined.PersonOff,
                        variant = UiButtonVariant.Tertiary) {
                        vm.selectProfile("")
                        nav.resetTo(Routes.Bootstrap.value)
                    }
                }
            }
        }
    }
}

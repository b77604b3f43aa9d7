/*
 * Builds the Compose screens for a TV interface that cover startup routing, profile choice, server
 * connection management, region choice, library sync and the home page. BootstrapScreen picks the
 * start route from the saved servers, the technical settings and the last live channel. The server
 * form used by ServerListScreen hands its drafts to AppViewModel.addServer, whose callback opens
 * the region screen; the region screen opens sync, and the sync ready view resets to live. Screen
 * state comes from view-model flows collected into Compose state. Drafts, focus requesters and the
 * pending delete target are hoisted as MutableState so child composables share them. Lazy rows
 * delegate each item to small classes invoked with the item scope and index.
 */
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
import androidx.compose.foundation.lazy.LazyItemScope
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
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import br.com.aldetra.tv.ui.components.FocusButton
import br.com.aldetra.tv.ui.components.FocusCard
import br.com.aldetra.tv.ui.components.TvPageHeader
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.sp
import br.com.aldetra.tv.database.ServerProfileEntity
import br.com.aldetra.tv.ui.theme.AppColors
import kotlinx.coroutines.delay
import androidx.compose.ui.unit.Dp
import br.com.aldetra.tv.database.EpisodeEntity
import br.com.aldetra.tv.ui.components.EmptyState
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Surface
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import br.com.aldetra.tv.ui.OperationState
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.text.input.VisualTransformation
import br.com.aldetra.tv.ui.components.TvPanel
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.material3.OutlinedButton
import br.com.aldetra.tv.core.BrazilianStates
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.runtime.produceState
import br.com.aldetra.tv.database.CanonicalChannelEntity
import br.com.aldetra.tv.database.EpgProgramEntity
import br.com.aldetra.tv.ui.components.TvListItem
import br.com.aldetra.tv.database.ChannelCustomizationEntity
import br.com.aldetra.tv.ui.components.SectionTitle
import androidx.compose.foundation.lazy.LazyListScope
import br.com.aldetra.tv.database.CategoryCustomizationEntity
import br.com.aldetra.tv.database.CustomCategoryEntity
import br.com.aldetra.tv.database.SeriesItemEntity
import br.com.aldetra.tv.database.UserProfileEntity
import br.com.aldetra.tv.database.VodItemEntity
import br.com.aldetra.tv.database.WatchHistoryEntity
import br.com.aldetra.tv.repository.TechnicalSettings
import androidx.compose.runtime.rememberUpdatedState
import br.com.aldetra.tv.ui.components.TvCard
import br.com.aldetra.tv.ui.components.TvTextField

/**
 * Shows a loading message while a one-shot effect picks the start route from the database and the
 * settings. Keyed on Unit, the effect runs once each time this screen enters composition. Every
 * path calls resetTo before any navigate call.
 */
@Composable
fun BootstrapScreen(vm: AppViewModel, nav: NavHostController) {
    LoadingState("Abrindo biblioteca...")
    LaunchedEffect(Unit) {
        // allNow reads the saved servers once instead of observing them. An empty result means no
        // connection is configured yet.
        val servers = vm.container.database.serverDao().allNow()
        if (servers.isEmpty()) {
            // Nenhuma lista configurada: abre o cadastro de servidores.
            nav.resetTo("servers")
            return@LaunchedEffect
        }
        // Prefers the server flagged active and otherwise falls back to the first row, then
        // activates it. With servers A (inactive) and B (active), B is used. With both inactive, A
        // is activated.
        val server = servers.firstOrNull { it.isActive } ?: servers.first()
        if (!server.isActive) vm.activateServer(server.id)
        // Destino inicial conforme as configuracoes tecnicas.
        val technical = vm.container.settings.technical.first()
        // first() takes the current settings value once. HOME and LIVE go straight to their routes
        // and return. Only LAST_CHANNEL continues, and it yields the active profile id used by the
        // lookups below.
        val profileId = when (technical.startupDestination) {
            StartupDestination.HOME -> { nav.resetTo("home"); return@LaunchedEffect }
            StartupDestination.LIVE -> { nav.resetTo("live"); return@LaunchedEffect }
            StartupDestination.LAST_CHANNEL -> vm.container.library.activeProfileId()
        }
        // The last channel is looked up per profile and per server. A null result, meaning nothing
        // has been watched yet, falls back to the live list.
        val lastId = vm.container.library.lastLiveChannelId(profileId, server.id)
        if (lastId == null) {
            nav.resetTo("live")
        } else {
            // A channel from the profile's personal list is played with that list as its return
            // route. With profile id 7 the key is "7:my-tv" and the route is "custom:7:my-tv"; for
            // any other channel the route is null.
            val myTvKey = "$profileId:my-tv"
            val fromMyTv = vm.container.library.isMyTvChannel(lastId)
            val returnRoute = if (fromMyTv) "custom:$myTvKey" else null
            // The && chain only queries liveBlockKeys when blocked content is hidden and a PIN
            // exists. Any non-empty set of block keys for the channel stops the player from
            // opening automatically.
            val requiresPin = technical.hideBlockedContent &&
                vm.container.pinManager.hasPin() &&
                vm.container.library.liveBlockKeys(profileId, lastId, returnRoute).isNotEmpty()
            // Live is reset first so the player is pushed above it. When a PIN is required the
            // user stays on the live list. launchSingleTop avoids stacking a second identical
            // player entry.
            nav.resetTo("live")
            if (!requiresPin) {
                nav.navigate(Routes.player(lastId, returnRoute)) { launchSingleTop = true }
            }
        }
    }
}

// ---- Perfis ----

// Profile selection screen: a header, a row of profile cards and a button that opens the profile manager.
@Composable
fun ProfileSelectScreen(model: AppViewModel, nav: NavHostController) {
    // The profiles flow is collected into state, so each change to the list recomposes the row.
    val activeProfiles by model.profiles.collectAsState()
    BoxWithConstraints(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        // Below 900dp of width (800dp, say) cards are 210dp wide; from 900dp they are 250dp.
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
                // Items are addressed by index but keyed by profile id, so item state follows a
                // profile when the order changes. A new item-content object is built for each item
                // on every composition.
                items(activeProfiles.size, key = { activeProfiles[it].id }) { index ->
                    ProfileSelectItemContent(activeProfiles, cardWidth, model, nav)(this, index)
                }
            }
            Spacer(Modifier.height(26.dp))
            FocusButton("Gerenciar perfis") { nav.navigate("profiles") }
        }
    }
}

/**
 * Renders one profile card from a list typed as Any?. The element at the given index must be a
 * UserProfileEntity, or the cast throws. ProfileSelectScreen builds it and invokes it with the
 * row's item scope and index.
 */
class ProfileSelectItemContent(
    private val items: List<Any?>,
    private val cardWidth: Dp,
    private val vm: AppViewModel,
    private val nav: NavHostController,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        val profile = items[index] as UserProfileEntity
        // Reuses the click action while the view model, profile and navigator stay the same.
        // A new action is built on the first run or when any input changed, so a click never
        // acts on a stale profile.
        val onClickAction = remember(vm, profile, nav) { ActivateProfileAndGoLive(vm, profile, nav) }
        // A kids profile gets the subtitle "Perfil infantil" and any other profile gets "Perfil".
        // The width comes from the screen's 900dp breakpoint.
        TvCard(
            title = profile.name,
            subtitle = if (profile.isKids) "Perfil infantil" else "Perfil",
            modifier = Modifier.width(cardWidth),
            onClick = onClickAction,
        )
    }
}

// The profile selection's other design: a side panel with the heading and the buttons beside the
// profile cards ("Manter login atual" keeps the active profile). The route uses ProfileSelectScreen.
@Composable
fun ProfileSelectScreenPanel(vm: AppViewModel, nav: NavHostController) {
    // collectAsStateWithLifecycle stops collecting while the lifecycle is below STARTED, unlike
    // the collectAsState call in ProfileSelectScreen.
    val profiles by vm.profiles.collectAsStateWithLifecycle()
    BoxWithConstraints(Modifier.fillMaxSize()) {
        // The 900dp breakpoint decides the layout. Wide screens split 35/65 between the side panel
        // and the cards. Compact screens drop the panel and repeat its title and buttons inside
        // the single column.
        val compact = maxWidth < 900.dp
        Row(Modifier.fillMaxSize()) {
            // Coluna editorial: separa a saudacao e a acao "trocar de perfil"
            // dos perfis em si. Em telas estreitas cai para um cardinal vertical
            // menor, mantendo os cards navegaveis sem zona cega.
            if (!compact) {
                TvPanel(modifier = Modifier.weight(0.35f)) {
                    Column(
                        verticalArrangement = Arrangement.spacedBy(14.dp),
                        modifier = Modifier.fillMaxSize().padding(36.dp),
                    ) {
                        Text("Quem esta assistindo?", color = AppColors.textMuted)
                        SectionTitle("Perfis")
                        Text(
                            "Listas, favoritos, historico e continuar assistindo sao " +
                                "isolados por perfil.",
                            style = MaterialTheme.typography.bodyMedium,
                            color = AppColors.textMuted,
                        )
                        FocusButton("Gerenciar perfis",
                            secondary = true) {
                            nav.navigate(Routes.Profiles)
                        }
                        // The weighted spacer pushes "Manter login atual" to the bottom of the
                        // panel. That button resets to the bootstrap route, which picks the start
                        // destination again without changing the profile.
                        Spacer(Modifier.weight(1f))
                        FocusButton("Manter login atual",
                            flattenChips = true) {
                            nav.resetTo(Routes.Bootstrap)
                        }
                    }
                }
            }
            Column(
                verticalArrangement = Arrangement.spacedBy(16.dp),
                modifier = Modifier
                    .fillMaxHeight()
                    .weight(if (compact) 1f else 0.65f)
                    .padding(if (compact) 32.dp else 44.dp),
            ) {
                if (compact) {
                    Text("Quem esta assistindo?", color = AppColors.textMuted)
                    SectionTitle("Perfis")
                }
                LazyRow(horizontalArrangement = Arrangement.spacedBy(18.dp)) {
                    // Cards are keyed by profile id. A click requests activation and then resets
                    // to bootstrap, so the start route is chosen again for the new profile.
                    items(profiles, key = { it.id }) { profile ->
                        TvCard(
                            title = profile.name,
                            subtitle = "Abrir perfil",
                            modifier = Modifier.width(300.dp).height(200.dp),
                            onClick = {
                                vm.activateProfile(profile.id)
                                nav.resetTo(Routes.Bootstrap)
                            },
                        )
                    }
                }

                // With no profiles the row renders nothing and this message appears below it. The
                // compact buttons still follow it, so profile management stays reachable.
                if (profiles.isEmpty()) {
                    EmptyState(
                        title = "Nenhum perfil ativo",
                        message = "Crie um perfil para separar favoritos, historico e " +
                            "continuar assistindo.",
                    )
                }

                if (compact) {
                    FocusButton("Gerenciar perfis",
                        secondary = true) {
                        nav.navigate(Routes.Profiles)
                    }
                    FocusButton("Manter login atual",
                        flattenChips = true) {
                        nav.resetTo(Routes.Bootstrap)
                    }
                }
            }
        }
    }
}


// The profile card of the other profile selection design: a FocusCard that marks the active
// profile. ProfileSelectScreen uses TvCard.
@Composable
private fun ProfileSelectFocusCard(model: AppViewModel, profile: UserProfileEntity, cardWidth: Dp, nav: NavHostController) {
    // The active profile may be null. In that case no card matches and none is marked selected.
    val activeProfile by model.activeProfile.collectAsState()
    val isSelected = profile.id == activeProfile?.id
    // A click requests activation and then goes home. popUpTo("profiles") with inclusive pops back
    // through the profiles entry before home is pushed, and launchSingleTop avoids a second home
    // on top.
    FocusCard(
        title = profile.name,
        subtitle = if (isSelected) "Perfil selecionado" else "Toque para entrar",
        width = cardWidth,
        large = true,
        selected = isSelected,
        onClick = {
            model.activateProfile(profile.id)
                nav.navigate("home") {
                    popUpTo("profiles") { inclusive = true }
                    launchSingleTop = true
                }
        }
    )
}

/**
 * Servers and the operation state come from view-model flows. The pending delete target, the four
 * drafts and the five focus requesters are remembered here and handed to ServerFormContent, the
 * item content and the dialog buttons, which read and write the same objects.
 */
@Composable
fun ServerListScreen(
    vm: AppViewModel,
    nav: NavHostController
) {
    val servers by vm.servers.collectAsStateWithLifecycle()
    val operation by vm.operation.collectAsStateWithLifecycle()

    // The form starts open only if the list is empty at first composition. remember has no key, so
    // later changes to the list neither open nor close it.
    var adding by remember { mutableStateOf(servers.isEmpty()) }
    val serverBeingDeleted = remember { mutableStateOf<ServerProfileEntity?>(null) }

    val name = remember { mutableStateOf("") }
    val url = remember { mutableStateOf("") }
    val username = remember { mutableStateOf("") }
    val password = remember { mutableStateOf("") }

    // Focus dos campos do formulário. Ao abrir "Adicionar servidor", o foco entra no
    // primeiro campo.
    val nameFocus = remember { FocusRequester() }
    val urlFocus = remember { FocusRequester() }
    val usernameFocus = remember { FocusRequester() }
    val passwordFocus = remember { FocusRequester() }
    val saveFocus = remember { FocusRequester() }

    // Keyed on adding, the effect restarts each time the form opens. The 80ms delay lets the form
    // compose and attach first, because requestFocus on a requester that has no attached node
    // fails.
    LaunchedEffect(adding) {
        if (adding) {
            delay(80)
            nameFocus.requestFocus()
        }
    }

    BoxWithConstraints(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
    ) {
        // Below 560dp the title shrinks from 34sp to 26sp and the status box padding shrinks from
        // 20dp to 14dp.
        val compact = maxWidth < 560.dp

        Column {
            Row(
                Modifier
                    .fillMaxWidth()
                    .padding(bottom = 14.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Column(Modifier.weight(1f)) {
                    Text("Servidores", color = AppColors.textPrimary, fontSize = if (compact) 26.sp else 34.sp, fontWeight = FontWeight.Bold)
                    Text(
                        if (servers.isEmpty()) "Adicione um servidor para continuar" else "Selecione um servidor para importar a biblioteca",
                        color = AppColors.textSecondary,
                        fontSize = 13.sp
                    )
                }
                if (servers.isNotEmpty()) {
                    // Refresh syncs the active server, or the first one if none is flagged. The
                    // button only exists when the list is non-empty, so first() is never called on
                    // an empty list.
                    FocusButton("Atualizar", onClick = { vm.sync((servers.firstOrNull { it.isActive } ?: servers.first()).id) })
                }
            }

            Box(
                Modifier
                    .fillMaxWidth()
                    .background(AppColors.surfaceElevated, RoundedCornerShape(8.dp))
                    .border(1.dp, AppColors.accent.copy(alpha = 0.35f), RoundedCornerShape(8.dp))
                    .padding(if (compact) 14.dp else 20.dp)
            ) {
                // While an operation is working, only a progress bar shows. Otherwise the first
                // line shows the Success message, or the default hint when there is none or it is
                // blank. With an Error, that hint is tinted in the error colour and the error
                // message follows on a second line.
                if (operation is OperationState.Working) {
                    LinearProgressIndicator(Modifier.fillMaxWidth(), color = AppColors.primary)
                } else {
                    Column {
                        Text(
                            (operation as? OperationState.Success)?.message.orEmpty().ifBlank { "Pronto. Carregue a biblioteca depois de salvar o servidor." },
                            color = if (operation is OperationState.Error) AppColors.error else AppColors.textSecondary,
                            fontSize = 14.sp
                        )
                        (operation as? OperationState.Error)?.message?.let { Text(it, color = AppColors.error, fontSize = 13.sp) }
                    }
                }
            }

            // Lista
            // Long press marks the server for the delete dialog below.
            LazyRow(horizontalArrangement = Arrangement.spacedBy(16.dp)) {
                // Items are indexed without a key. Each index renders through
                // ServerListItemContent, which receives the shared delete target.
                items(servers.size) { index -> ServerListItemContent(servers, vm, nav, serverBeingDeleted, index) }
            }

            Spacer(Modifier.height(14.dp))

            if (!adding) {
                FocusButton("+ Adicionar servidor", onClick = { adding = true })
            } else {
                // The fields are held above this branch, so closing and reopening the form keeps
                // what was typed.
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .background(Color(0xFF15151D), RoundedCornerShape(10.dp))
                        .padding(16.dp)
                ) {
                    // The form only reads and writes the fields and focus requesters held here.
                    ServerFormContent(nav, vm, servers, compact, name, url, username, password, operation, nameFocus, urlFocus, usernameFocus, passwordFocus, saveFocus)
                }
            }
        }
    }

    // Shown outside the scrolling box so the dialog is not part of the list layout. Both buttons
    // clear the target, so the dialog closes whatever the deletion does next.
    serverBeingDeleted.value?.let { server ->
        AlertDialog(
            onDismissRequest = { serverBeingDeleted.value = null },
            containerColor = AppColors.surface,
            titleContentColor = AppColors.textPrimary,
            textContentColor = AppColors.textSecondary,
            title = ComposableSingletonsCoreScreens.removeServerTitle,
            text = { RemoveServerMessage(server) },
            confirmButton = { RemoveServerButton(server, vm, serverBeingDeleted) },
            dismissButton = { CancelButton(serverBeingDeleted) }
        )
    }
}

// The server list's other design (rows, a simple/advanced add form and its own delete dialog).
// ServerListScreen uses the cards and ServerFormContent; this one has no caller.
@Composable
fun ServerListChipsForm(
    vm: AppViewModel,
    nav: NavHostController
) {
    val servers by vm.servers.collectAsStateWithLifecycle()
    // Uses the same rule as ServerListScreen: the form starts open only when no servers exist at
    // first composition.
    var adding by remember { mutableStateOf(servers.isEmpty()) }
    var serverBeingDeleted by remember { mutableStateOf<ServerProfileEntity?>(null) }

    var name by remember { mutableStateOf("") }
    var url by remember { mutableStateOf("") }
    var username by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }

    val nameFocus = remember { FocusRequester() }
    val urlFocus = remember { FocusRequester() }
    val usernameFocus = remember { FocusRequester() }
    val passwordFocus = remember { FocusRequester() }
    val saveFocus = remember { FocusRequester() }

    Column {
        // Lista
        servers.forEach { s ->
            TvListItem(s.name, s.baseUrl, onClick = ServerActivateAction(vm, s, nav),
                onLongClick = { serverBeingDeleted = s })
        }

        Spacer(Modifier.height(14.dp))

        if (!adding) {
            FocusButton("+ Adicionar servidor", onClick = { adding = true })
        } else {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(Color(0xFF15151D), RoundedCornerShape(10.dp))
                    .padding(16.dp)
            ) {
                // Beginner/Power setup toggle
                var advanced by remember { mutableStateOf(false) }
                // advanced is remembered inside the open-form branch, so closing the form discards
                // it and reopening starts in simple mode again. The four drafts are declared
                // outside the branch and survive.
                Text("Adicionar servidor IPTV", color = AppColors.textPrimary,
                    fontSize = 22.sp, fontWeight = FontWeight.Bold)

                Row(modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
                    verticalAlignment = Alignment.CenterVertically) {
                    // The two buttons act as one toggle, each marking itself selected from the
                    // same flag.
                    FocusButton("Modo simples", selected = !advanced,
                        onClick = { advanced = false })
                    Spacer(Modifier.width(8.dp))
                    FocusButton("Modo avançado", selected = advanced,
                        onClick = { advanced = true })
                }

                // Simple mode only adds the paste hint; both modes show the same four fields.
                if (!advanced) {
                    Text(
                        "Cole a URL M3U ou Xtream usada pelo xtream-ui-web, ou preencha manualmente.",
                        color = AppColors.textSecondary, fontSize = 13.sp,
                        modifier = Modifier.padding(top = 6.dp, bottom = 12.dp)
                    )
                }

                Spacer(Modifier.height(10.dp))

                TvTextField(
                    value = name,
                    onValueChange = { name = it; },
                    label = "Nome do servidor",
                    placeholder = "Meu IPTV",
                    modifier = Modifier.focusRequester(nameFocus)
                )
                TvTextField(
                    value = url,
                    onValueChange = { url = it; },
                    label = "URL do servidor",
                    placeholder = "http://host:porta ou URL M3U completa",
                    modifier = Modifier.focusRequester(urlFocus)
                )
                TvTextField(
                    value = username,
                    onValueChange = { username = it; },
                    label = "Usuário",
                    placeholder = "usuário da linha Xtream",
                    modifier = Modifier.focusRequester(usernameFocus)
                )
                // The field shows the password masked while the draft keeps the typed text.
                TvTextField(
                    value = password,
                    onValueChange = { password = it; },
                    label = "Senha",
                    placeholder = "senha da linha Xtream",
                    visualTransformation = PasswordVisualTransformation(),
                    modifier = Modifier.focusRequester(passwordFocus)
                )

                // In advanced mode the manual fields are shown with this note, and
                // Salvar still sends only these manual fields.
                if (advanced) {
                    Text(
                        "No modo avançado desta tela, o botão Salvar usa os campos manuais. Para Xtream com a mesma URL do Parsefrom1 Web, cole a URL acima primeiro.",
                        color = AppColors.textSecondary,
                        fontSize = 13.sp,
                        modifier = Modifier.padding(vertical = 8.dp)
                    )
                }

                Row(
                    Modifier
                        .fillMaxWidth()
                        .padding(top = 12.dp),
                    horizontalArrangement = Arrangement.End
                ) {
                    // Values are trimmed before addServer is called, and a blank name becomes
                    // "IPTV". The drafts are cleared and the form closed only inside onCreated, so
                    // if that callback never runs the typed values stay.
                    FocusButton(
                        "Salvar",
                        selected = true,
                        focusRequester = saveFocus,
                        onClick = {
                            vm.addServer(
                                name = name.trim().ifBlank { "IPTV" },
                                url = url.trim(),
                                user = username.trim(),
                                password = password.trim(),
                                onCreated = { _ ->
                                    // Limpar e recolher a UI
                                    adding = false
                                    name = ""
                                    url = ""
                                    username = ""
                                    password = ""
                                }
                            )
                        }
                    )
                }
            }
        }
    }

    // The confirm action clears the target before calling deleteServer, so the dialog leaves
    // composition on the next pass whatever the deletion does.
    serverBeingDeleted?.let { server ->
        AlertDialog(
            onDismissRequest = { serverBeingDeleted = null },
            containerColor = AppColors.surface,
            titleContentColor = AppColors.textPrimary,
            textContentColor = AppColors.textSecondary,
            title = { Text("Excluir servidor?") },
            text = { Text("“${server.name}” será removido com toda a biblioteca, seleções, perfil e cache salvo neste aparelho.") },
            confirmButton = {
                FocusButton("Excluir", onClick = {
                    serverBeingDeleted = null
                    vm.deleteServer(server.id)
                })
            },
            dismissButton = {
                FocusButton("Cancelar", onClick = { serverBeingDeleted = null })
            }
        )
    }
}

// Body of the server list screen: the header, the saved server row, the
// add/close button and the add-server form.
@Composable
fun ServerListContent(
    boxScope: BoxWithConstraintsScope,
    profiles: State<List<ServerProfileEntity>>,
    model: AppViewModel,
    navController: NavHostController,
    selectedProfile: MutableState<ServerProfileEntity?>,
    formVisible: MutableState<Boolean>,
    nameFocus: FocusRequester,
    urlFocus: FocusRequester,
    usernameFocus: FocusRequester,
    passwordFocus: FocusRequester,
    submitFocus: FocusRequester,
    nameDraft: MutableState<String>,
    urlDraft: MutableState<String>,
    usernameDraft: MutableState<String>,
    passwordDraft: MutableState<String>,
    statusMessage: State<String?>
) {
    // Padding and form width scale with the available width
    val horizontalPadding = when {
        // Padding uses three width bands: under 700dp it is 20dp, under 1100dp it is 36dp, and
        // otherwise 56dp. A width of 800dp therefore gets 36dp.
        boxScope.maxWidth < 700.dp -> 20.dp
        boxScope.maxWidth < 1100.dp -> 36.dp
        else -> 56.dp
    }
    // The same 700dp breakpoint shrinks the form's inner padding from 34dp to 22dp.
    val compactForm = boxScope.maxWidth < 700.dp
    // The fraction only applies from 1200dp and is taken of the width left after the horizontal
    // padding. At 1300dp that leaves 1188dp, giving about 689dp. At 1500dp it would be about
    // 805dp, so the 760dp cap applies instead.
    val formWidthFraction = if (boxScope.maxWidth >= 1200.dp) 0.58f else 1f
    Column(
        modifier = Modifier.fillMaxWidth().padding(horizontal = horizontalPadding, vertical = 28.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // The header block is capped at 1080dp and stays start-aligned while the outer column
        // centres it.
        Column(
            modifier = Modifier.widthIn(max = 1080.dp).fillMaxWidth(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Text(text = "Servidores Xtream", style = MaterialTheme.typography.headlineLarge)
            Spacer(Modifier.height(4.dp))
            Text(
                text = "Conecte sua conta para o AldeTra organizar canais, variantes, EPG, filmes e séries.",
                color = AppColors.textSecondary
            )
            // The saved-server row and the open/close toggle only exist when at least one server
            // is saved. With none, the form shows or hides according to whatever formVisible
            // already holds.
            if (profiles.value.isNotEmpty()) {
                Spacer(Modifier.height(22.dp))
                LazyRow(horizontalArrangement = Arrangement.spacedBy(16.dp)) {
                    // Buttons are keyed by id. A click stores the profile as selected and then
                    // runs the activate action at once. The active server is labelled "ATIVO" and
                    // styled as primary; every other server gets the danger style.
                    items(profiles.value, key = { profile -> profile.id }) { profile ->
                        FocusButton(
                            text = if (profile.isActive) "ATIVO - ${profile.name}" else profile.name,
                            onClick = {
                                selectedProfile.value = profile
                                ServerActivateAction(model, profile, navController)()
                            },
                            isPrimary = profile.isActive,
                            isDanger = !profile.isActive
                        )
                    }
                }
                Spacer(Modifier.height(18.dp))
                FocusButton(
                    text = if (formVisible.value) "Fechar formulário" else "Adicionar servidor",
                    onClick = { formVisible.value = !formVisible.value }
                )
            }
        }
        // The gap above the form is larger (28dp) when no server row comes before it.
        if (formVisible.value) {
            Spacer(Modifier.height(if (profiles.value.isEmpty()) 28.dp else 18.dp))
            Surface(
                modifier = Modifier.fillMaxWidth(formWidthFraction).widthIn(max = 760.dp),
                shape = RoundedCornerShape(24.dp),
                color = AppColors.surface,
                tonalElevation = 8.dp,
                shadowElevation = 12.dp,
                border = BorderStroke(1.dp, AppColors.surfaceAlt)
            ) {
                Column(
                    modifier = Modifier.padding(if (compactForm) 22.dp else 34.dp),
                    verticalArrangement = Arrangement.spacedBy(14.dp)
                ) {
                    Text(
                        text = "Adicionar servidor Xtream",
                        style = MaterialTheme.typography.headlineMedium,
                        fontWeight = FontWeight.Bold
                    )
                    Text(
                        text = "Preencha URL, usuário e senha. O app valida a conta antes de salvar e gera o guia EPG pela API Xtream.",
                        color = AppColors.textSecondary
                    )
                    TvTextField(
                        label = "Nome amigável",
                        value = nameDraft.value,
                        onValueChange = { nameDraft.value = it },
                        modifier = Modifier,
                        focusRequester = nameFocus,
                        nextFocusRequester = urlFocus
                    )
                    TvTextField(
                        label = "Servidor / URL",
                        value = urlDraft.value,
                        onValueChange = { urlDraft.value = it },
                        modifier = Modifier,
                        focusRequester = urlFocus,
                        nextFocusRequester = usernameFocus
                    )
                    TvTextField(
                        label = "Usuário",
                        value = usernameDraft.value,
                        onValueChange = { usernameDraft.value = it },
                        modifier = Modifier,
                        focusRequester = usernameFocus,
                        nextFocusRequester = passwordFocus
                    )
                    // Masked input; the draft itself still holds plain text.
                    TvTextField(
                        label = "Senha",
                        value = passwordDraft.value,
                        onValueChange = { passwordDraft.value = it },
                        modifier = Modifier,
                        focusRequester = passwordFocus,
                        nextFocusRequester = submitFocus,
                        visualTransformation = PasswordVisualTransformation()
                    )
                    // A null status message renders nothing.
                    statusMessage.value?.let { message ->
                        Text(text = message, color = AppColors.textSecondary)
                    }
                    // Drafts are passed as typed, without trimming. The form closes straight after
                    // the call rather than in the callback, which only navigates.
                    Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(14.dp), verticalAlignment = Alignment.CenterVertically) {
                        // The name falls back to "IPTV" plus the next count, so with 2 saved
                        // profiles a blank name becomes "IPTV 3". All four drafts are read into
                        // addServer before they are cleared, so the reset only wipes the form, not
                        // the submitted values. launchSingleTop keeps repeated presses from
                        // stacking several region entries.
                        FocusButton(
                            text = "Salvar e conectar",
                            onClick = {
                                model.addServer(
                                    name = nameDraft.value.ifBlank { "IPTV ${profiles.value.size + 1}" },
                                    url = urlDraft.value,
                                    user = usernameDraft.value,
                                    password = passwordDraft.value,
                                ) { server -> navController.navigate(Routes.region(server.id)) { launchSingleTop = true } }
                                nameDraft.value = ""
                                urlDraft.value = ""
                                usernameDraft.value = ""
                                passwordDraft.value = ""
                                formVisible.value = false
                            },
                            modifier = Modifier.focusRequester(submitFocus),
                            isPrimary = true
                        )
                    }
                }
            }
        }
        Spacer(Modifier.height(32.dp))
    }
}

/**
 * Form body for a new connection, driven by state hoisted in ServerListScreen: the four drafts,
 * the five focus requesters and the current operation. Focus moves along the chain name, server,
 * user, password, then submit. The submit button is enabled only once server, user and password
 * are non-blank.
 */
@Composable
fun ServerFormContent(
  controller: NavHostController,
  model: AppViewModel,
  profiles: List<ServerProfileEntity>,
  compact: Boolean,
  name: MutableState<String>,
  host: MutableState<String>,
  user: MutableState<String>,
  password: MutableState<String>,
  operation: OperationState,
  nameRequester: FocusRequester,
  hostRequester: FocusRequester,
  userRequester: FocusRequester,
  passwordRequester: FocusRequester,
  submitRequester: FocusRequester,
) {
  // The connection name is optional; server, user and password are required.
  val isReady = host.value.isNotBlank() && user.value.isNotBlank() && password.value.isNotBlank()
  Column(
    modifier = Modifier.padding(horizontal = if (compact) 20.dp else 32.dp, vertical = if (compact) 22.dp else 30.dp),
    verticalArrangement = Arrangement.spacedBy(14.dp),
    horizontalAlignment = Alignment.Start,
  ) {
    // The heading depends on whether any server is saved yet.
    Text(if (profiles.isEmpty()) "Configure sua primeira conexão" else "Nova conexão", style = MaterialTheme.typography.headlineSmall)
    Text("Toque nos campos para preencher os dados do servidor.", color = AppColors.textSecondary, style = MaterialTheme.typography.bodyMedium)
    Spacer(Modifier.height(2.dp))
    // The first field has no previous requester, so Up on it is not consumed and falls through to
    // the default focus search.
    ServerFormField(
      value = name.value,
      onValueChange = { name.value = it },
      label = "Nome da conexão",
      hint = "Ex.: Sala, Casa ou Principal",
      keyboard = KeyboardType.Text,
      focusRequester = nameRequester,
      previousFocusRequester = null,
      nextFocusRequester = hostRequester,
    )
    ServerFormField(
      value = host.value,
      onValueChange = { host.value = it },
      label = "Servidor",
      hint = "http://servidor.com:8080",
      keyboard = KeyboardType.Uri,
      focusRequester = hostRequester,
      previousFocusRequester = nameRequester,
      nextFocusRequester = userRequester,
    )
    ServerFormField(
      value = user.value,
      onValueChange = { user.value = it },
      label = "Usuário",
      hint = "Seu usuário Xtream",
      keyboard = KeyboardType.Text,
      focusRequester = userRequester,
      previousFocusRequester = hostRequester,
      nextFocusRequester = passwordRequester,
    )
    // KeyboardType.Password together with secret masks the input, and Next from this field moves
    // to the submit button.
    ServerFormField(
      value = password.value,
      onValueChange = { password.value = it },
      label = "Senha",
      hint = "Sua senha Xtream",
      keyboard = KeyboardType.Password,
      secret = true,
      focusRequester = passwordRequester,
      previousFocusRequester = userRequester,
      nextFocusRequester = submitRequester,
    )
    Spacer(Modifier.height(4.dp))
    // isReady is recomputed from the drafts on every recomposition, so a field holding only spaces
    // keeps the button disabled. Values are passed untrimmed. The callback navigates to the region
    // screen for the created server, and nothing here clears the drafts.
    FocusButton(
      text = "Testar e salvar",
      enabled = isReady,
      onClick = {
        model.addServer(name.value, host.value, user.value, password.value) { server -> controller.navigate(Routes.region(server.id)) }
      },
      modifier = Modifier
        .focusRequester(submitRequester)
        // Up on the button moves focus back to the password field.
        .onPreviewKeyEvent(PasswordFocusKeyHandler(passwordRequester))
        .fillMaxWidth(),
    )
    (operation as? OperationState.Working)?.let { Text(it.message, color = AppColors.primary, modifier = Modifier.padding(top = 4.dp)) }
    (operation as? OperationState.Error)?.let { Text(it.message, color = AppColors.error, modifier = Modifier.padding(top = 4.dp)) }
  }
}

@Composable
fun RemoveServerMessage(entity: ServerProfileEntity) {
  Text("A conexão ${entity.name} será removida deste aparelho. Esta ação não altera nada no servidor Xtream.")
}

/**
 * Requests the deletion, then clears the dialog target so the dialog leaves composition.
 */
@Composable
fun RemoveServerButton(entity: ServerProfileEntity, model: AppViewModel, removeTarget: MutableState<ServerProfileEntity?>) {
  FocusButton(
      text = "Remover",
      onClick = {
        model.deleteServer(entity.id)
        removeTarget.clearSelection()
      },
  )
}

@Composable
fun CancelButton(removeTarget: MutableState<ServerProfileEntity?>) {
  // The method reference binds to this removeTarget, so cancelling only clears the target and
  // deletes nothing.
  FocusButton("Cancelar", onClick = removeTarget::clearSelection)
}

/**
 * Setting the target to null is what hides the delete dialog in ServerListScreen.
 */
private fun MutableState<ServerProfileEntity?>.clearSelection() {
  value = null
}

/**
 * Has the same effect as clearSelection, going through setSelectedServer, and returns Unit.
 */
fun clearServerListEntity(state: MutableState<ServerProfileEntity?>) = state.setSelectedServer(null)

/**
 * Builds a single-line outlined field with explicit D-pad wiring. focusProperties sets the down
 * and up targets. The preview key handler moves focus itself before the text field sees the key,
 * so an arrow press it consumes never reaches the text field.
 */
@Composable
private fun ServerFormField(
    value: String,
    onValueChange: (String) -> Unit,
    label: String,
    hint: String,
    focusRequester: FocusRequester,
    previousFocusRequester: FocusRequester?,
    nextFocusRequester: FocusRequester,
    keyboard: KeyboardType,
    secret: Boolean = false
) {
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = Modifier
            .fillMaxWidth()
            .focusRequester(focusRequester)
            .focusProperties {
                down = nextFocusRequester
                // Up is only redirected when a previous field exists; otherwise the default focus
                // search applies.
                if (previousFocusRequester != null) up = previousFocusRequester
            }
            .onPreviewKeyEvent { event -> moveServerFormFocus(event, previousFocusRequester, nextFocusRequester) },
        label = { Text(label) },
        placeholder = { Text(hint) },
        visualTransformation = if (secret) PasswordVisualTransformation() else VisualTransformation.None,
        keyboardOptions = KeyboardOptions(keyboardType = keyboard, imeAction = ImeAction.Next),
        keyboardActions = KeyboardActions(onNext = { nextFocusRequester.requestFocus() }),
        singleLine = true,
        shape = RoundedCornerShape(14.dp),
        colors = OutlinedTextFieldDefaults.colors(
            focusedTextColor = AppColors.textPrimary,
            unfocusedTextColor = AppColors.textPrimary,
            focusedContainerColor = AppColors.surface,
            unfocusedContainerColor = AppColors.surface,
            cursorColor = AppColors.primary,
            focusedBorderColor = AppColors.focus,
            unfocusedBorderColor = AppColors.divider,
            focusedLabelColor = AppColors.primary,
            unfocusedLabelColor = AppColors.textSecondary,
            focusedPlaceholderColor = AppColors.textMuted,
            unfocusedPlaceholderColor = AppColors.textMuted
        )
    )
}

// Moves focus between form fields on D-pad up/down; returns true when the key was consumed.
private fun moveServerFormFocus(
    event: KeyEvent,
    previousFocus: FocusRequester?,
    nextFocus: FocusRequester
): Boolean {
    // Only key-down is handled. The matching key-up returns false, so a single press moves focus
    // once, not twice.
    if (event.type != KeyEventType.KeyDown) return false
    return when (event.key) {
        // Down always has a target, so it is always consumed.
        Key.DirectionDown -> {
            nextFocus.requestFocus()
            true
        }
        // Up is consumed only when a previous field exists. On the first field it returns false
        // and the event continues to other handlers.
        Key.DirectionUp -> {
            previousFocus?.requestFocus()
            previousFocus != null
        }
        else -> false
    }
}

@Composable
fun RegionScreen(vm: AppViewModel, nav: NavHostController, serverId: String) {
    // Centres a panel at most 820dp wide that holds the region content for the given server.
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        TvPanel(Modifier.widthIn(max = 820.dp).fillMaxWidth().padding(28.dp)) { regionScreenContent(vm, serverId, nav) }
    }
}

// The region list of the other design: one button a state, no grid. RegionScreen uses
// regionScreenContent.
@Composable
private fun ColumnScope.regionScreenPanel(vm: AppViewModel, serverId: String, nav: NavHostController) {
    Text("Escolha sua região")
    BrazilianStates.codes.forEach {
        // The server is accessed before navigating; popping up to the start destination
        // inclusively leaves sync as the only back-stack entry, so Back cannot return here.
        FocusButton(it) { vm.setRegion(serverId, it); nav.navigate(Routes.sync(serverId)) { popUpTo(nav.graph.startDestinationId) { inclusive = true } } }
    }
}

// The state button of the first region grid, a plain OutlinedButton; the grid uses FocusButton.
@Composable
private fun RegionOutlinedButton(model: AppViewModel, serverId: String, uf: String, controller: NavHostController) {
    // Sets the state, then opens sync without popping anything, so Back returns to the region
    // choice.
    OutlinedButton(
        onClick = { model.setRegion(serverId, uf); controller.navigate(Routes.sync(serverId)) },
        modifier = Modifier.fillMaxWidth()
    ) { Text(uf) }
}

/**
 * Stores no region by passing null, then opens sync for the same server. The region screen stays
 * on the back stack.
 */
private fun chooseRegion(model: AppViewModel, serverId: String, controller: NavHostController) {
    model.setRegion(serverId, null); controller.navigate(Routes.sync(serverId))
}

@Composable
private fun ColumnScope.regionScreenContent(
    model: AppViewModel, serverId: String, controller: NavHostController
) {
    TvPageHeader("Qual é seu estado?", "Isso prioriza afiliadas regionais. Você pode alterar a preferência por canal depois.")
    Spacer(Modifier.height(22.dp))
    // This button sits above the grid and calls chooseRegion, which stores no region.
    FocusButton("Não definir região", { chooseRegion(model, serverId, controller) }, Modifier.fillMaxWidth())
    Spacer(Modifier.height(12.dp))
    // The grid has six fixed columns. A 340dp height cap makes a long list scroll inside the grid;
    // 13 codes, for example, make three rows, with one button in the last.
    LazyVerticalGrid(
        columns = GridCells.Fixed(6),
        modifier = Modifier.fillMaxWidth().heightIn(max = 340.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        // Each state code sets the region first, then opens sync for the same server.
        items(BrazilianStates.codes.size) { index ->
            RegionGridItemContent(BrazilianStates.codes, model, serverId, controller)(this, index)
        }
    }
}

/**
 * Renders one state button from a list typed as Any?. The element must be a String, or the cast at
 * the top throws.
 */
class RegionGridItemContent(
    private val items: List<Any?>,
    private val vm: AppViewModel,
    private val serverId: String,
    private val nav: NavHostController,
) {
    @Composable
    operator fun invoke(
        scope: LazyGridItemScope,
        index: Int,
    ) {
        val code = items[index] as String
        // Reuses the click action while the view model, server, region and navigator stay the same.
        // A new action is built on the first run or when the server, code or other inputs
        // changed.
        val onClickAction = remember(vm, serverId, code, nav) { RegionSelectAction(vm, serverId, code, nav) }
        FocusButton(
            label = code,
            onClick = onClickAction,
            modifier = Modifier.fillMaxWidth(),
        )
    }
}

/**
 * Maps the shared operation state to a view. Working shows progress, Success shows the ready
 * panel, Error shows a surface with an error border, and any other state shows a loading
 * indicator.
 */
@Composable
fun SyncScreen(vm: AppViewModel, nav: NavHostController, serverId: String) {
    val op by vm.operation.collectAsStateWithLifecycle()
    // Starts a sync whenever the server changes.
    LaunchedEffect(serverId) { vm.sync(serverId) }
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        // current pins the delegated value so the smart cast holds inside each branch.
        when (val current = op) {
            is OperationState.Working ->
                TvPanel(Modifier.widthIn(max = 760.dp).fillMaxWidth().padding(28.dp)) { SyncingContent(current, vm, nav) }
            is OperationState.Success ->
                TvPanel(Modifier.widthIn(max = 760.dp).fillMaxWidth().padding(28.dp)) { ReadyContent(current, vm, nav) }
            is OperationState.Error ->
                Surface(Modifier.widthIn(max = 760.dp).fillMaxWidth().padding(28.dp), RoundedCornerShape(18.dp), AppColors.surface, AppColors.textPrimary, border = BorderStroke(1.dp, AppColors.error.copy(alpha = .7f))) { SyncErrorScreen(current, vm, serverId, nav) }
            else -> LoadingState()
        }
    }
}

// Content blocks of the sync screen: the in-progress view and the ready view.

@Composable
private fun ColumnScope.SyncingContent(state: OperationState, model: AppViewModel, controller: NavHostController) {
    // SyncScreen only passes Working here; any other state would make this cast throw.
    val w = state as OperationState.Working
    Row(verticalAlignment = Alignment.CenterVertically) {
        CircularProgressIndicator(Modifier.size(38.dp), color = AppColors.Primary)
        Spacer(Modifier.width(18.dp))
        Column {
            Text("Atualizando biblioteca", color = AppColors.TextPrimary, style = MaterialTheme.typography.headlineMedium)
            Text(w.message, color = AppColors.TextSecondary)
        }
    }
    // The bar and counter only appear once a total is known. done divided by total gives the
    // fraction, so 150 of 600 is 0.25. coerceAtLeast(1) keeps the divisor above zero.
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
    // Cancel stops the sync and pops back to the previous entry, such as the region choice.
    FocusButton("Cancelar", onClick = { model.cancelSync(); controller.popBackStack() })
}

@Composable
private fun ColumnScope.ReadyContent(state: OperationState, model: AppViewModel, controller: NavHostController) {
    Text("Biblioteca pronta", color = AppColors.Success, style = MaterialTheme.typography.headlineLarge)
    Spacer(Modifier.height(10.dp))
    // The cast relies on SyncScreen passing only Success.
    Text((state as OperationState.Success).message, color = AppColors.TextSecondary)
    Spacer(Modifier.height(24.dp))
    Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
        // Entering TV clears the operation first and then resets to live. The organisation button
        // only navigates and leaves the state as it is.
        FocusButton("Entrar na TV", onClick = { model.clearOperation(); controller.resetTo("live") })
        FocusButton("Ver organização", onClick = { controller.navigate("mapping-diagnostics") })
    }
}

// Content shown by the sync screen when the operation ended with an error.
@Composable
private fun SyncErrorScreen(state: OperationState, model: AppViewModel, serverId: String, controller: NavHostController) {
    Column(Modifier.padding(30.dp, 26.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        Text("Sincronização interrompida", color = AppColors.error, style = MaterialTheme.typography.headlineLarge)
        Spacer(Modifier.height(12.dp))
        // Only Error is passed in, so the cast holds, and its message becomes the main line.
        Text((state as OperationState.Error).message, color = AppColors.textPrimary, style = MaterialTheme.typography.bodyLarge)
        Spacer(Modifier.height(8.dp))
        Text(
            "Os dados já salvos foram preservados. O diagnóstico registra a etapa e o erro técnico.",
            color = AppColors.textSecondary,
        )
        Spacer(Modifier.height(22.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            // Retrying starts the sync again for the same server without leaving this screen.
            FocusButton("Tentar novamente", { model.sync(serverId) })
            FocusButton("Ver diagnóstico", { controller.navigate("diagnostics") })
            // Voltar pops the sync entry without touching the operation state.
            FocusButton("Voltar", { controller.popBackStack() })
        }
    }
}

/**
 * Renders one personal-list row. The title, logo and number arrive already resolved from
 * customizations; only the EPG line is loaded here.
 */
@Composable
private fun HomeChannelListRow(
    vm: AppViewModel,
    channel: CanonicalChannelEntity,
    title: String,
    logoUrl: String?,
    channelNumber: Int?,
    onClick: () -> Unit,
    onLongClick: () -> Unit,
) {
    // Current and next programme of the channel, loaded again whenever the channel changes
    val epg by produceState(Pair<EpgProgramEntity?, EpgProgramEntity?>(null, null), channel.id) {
        // The state starts as (null, null), so the row shows the no-programme text until the
        // lookup returns. Only the current programme (first) is used.
        value = vm.container.library.currentAndNext(channel.id)
    }
    val subtitle = epg.first?.title?.let { "Agora: $it" } ?: "Sem programação no momento"
    // The label is null when there is no number; channel 12 becomes "Canal 12".
    TvListItem(
        title = title,
        subtitle = subtitle,
        logoUrl = logoUrl,
        modifier = Modifier.fillMaxWidth(),
        minHeight = 92.dp,
        label = channelNumber?.let { "Canal $it" },
        onClick = onClick,
        onLongClick = onLongClick,
    )
}

/**
 * Collects every home input from the view model and filters it for blocked content before layout.
 * Filtering only applies when hideBlockedContent is on and a PIN exists; otherwise movies, series
 * and history pass through unchanged. The filtered lists, a customization index and the personal
 * list key go to HomeScreenContent.
 */
@Composable
fun HomeScreen(vm: AppViewModel, nav: NavHostController) {
    val live by vm.live.collectAsStateWithLifecycle()
    val myTvChannels by vm.myTvChannels.collectAsStateWithLifecycle()
    val movies by vm.movies.collectAsStateWithLifecycle()
    val series by vm.series.collectAsStateWithLifecycle()
    val history by vm.history.collectAsStateWithLifecycle()
    val customCategories by vm.customCategories.collectAsStateWithLifecycle()
    val channelCustomizations by vm.channelCustomizations.collectAsStateWithLifecycle()
    val categoryCustomizations by vm.categoryCustomizations.collectAsStateWithLifecycle()
    val technical by vm.technical.collectAsStateWithLifecycle()
    val activeServer by vm.activeServer.collectAsStateWithLifecycle()
    val blockedLiveChannels by vm.blockedLiveChannels.collectAsStateWithLifecycle()
    val blockedLiveCategories by vm.blockedLiveCategories.collectAsStateWithLifecycle()
    val blockedCustomCategories by vm.blockedCustomCategories.collectAsStateWithLifecycle()
    val blockedVodCategories by vm.blockedVodCategories.collectAsStateWithLifecycle()
    val blockedSeriesCategories by vm.blockedSeriesCategories.collectAsStateWithLifecycle()
    // The personal list is the first custom category whose id ends in ":my-tv", the same suffix
    // BootstrapScreen builds. Its route key adds "custom:" in front.
    val personalCategory = remember(customCategories) {
        customCategories.firstOrNull { it.id.endsWith(":my-tv") }
    }
    val personalCategoryKey = personalCategory?.let { "custom:${it.id}" }
    // Only the ids of the personal channels are kept, and they are handed on as membership.
    val personalChannels = remember(myTvChannels) { myTvChannels.map { it.id } }
    // Blocked category keys are prefixed with the active server id
    val hiddenLiveCategories = remember(blockedLiveCategories, activeServer?.id, technical.hideBlockedContent) {
        // With active server "s1", the keys "s1:42" and "s2:7" yield {"42"}, because keys of other
        // servers are dropped. Without an active server, with hiding off, or with no PIN, the set
        // is empty.
        val server = activeServer
        if (!technical.hideBlockedContent || server == null || !vm.container.pinManager.hasPin()) {
            emptySet()
        } else {
            val prefix = "${server.id}:"
            blockedLiveCategories.filter { it.startsWith(prefix) }.map { it.removePrefix(prefix) }.toSet()
        }
    }
    // Applies the same prefix rule to movie categories.
    val hiddenVodCategories = remember(blockedVodCategories, activeServer?.id, technical.hideBlockedContent) {
        val server = activeServer
        if (!technical.hideBlockedContent || server == null || !vm.container.pinManager.hasPin()) {
            emptySet()
        } else {
            val prefix = "${server.id}:"
            blockedVodCategories.filter { it.startsWith(prefix) }.map { it.removePrefix(prefix) }.toSet()
        }
    }
    // Applies the same prefix rule to series categories.
    val hiddenSeriesCategories = remember(blockedSeriesCategories, activeServer?.id, technical.hideBlockedContent) {
        val server = activeServer
        if (!technical.hideBlockedContent || server == null || !vm.container.pinManager.hasPin()) {
            emptySet()
        } else {
            val prefix = "${server.id}:"
            blockedSeriesCategories.filter { it.startsWith(prefix) }.map { it.removePrefix(prefix) }.toSet()
        }
    }
    // The personal category id is checked against blockedCustomCategories as is, with no server
    // prefix stripped. A null personal category is never counted as blocked.
    val personalCategoryBlocked = technical.hideBlockedContent &&
        vm.container.pinManager.hasPin() &&
        personalCategory?.id in blockedCustomCategories
    // The list is empty when there is no personal list, when it is hidden, or when it is blocked.
    // Otherwise a channel is dropped when its customization marks it hidden, or, with hiding
    // active, when its id is blocked. A channel with no customization is kept.
    val personalChannelEntries = remember(
        myTvChannels,
        channelCustomizations,
        personalCategoryKey,
        blockedLiveChannels,
        personalCategoryBlocked,
        technical.hideBlockedContent
    ) {
        if (personalCategoryKey == null ||
            personalCategory?.hidden == true ||
            personalCategoryBlocked
        ) {
            emptyList()
        } else {
            myTvChannels.filter { channel ->
                channelCustomizations.firstOrNull { it.logicalChannelId == channel.id }?.hidden != true &&
                    (!technical.hideBlockedContent || !vm.container.pinManager.hasPin() || channel.id !in blockedLiveChannels)
            }
        }
    }
    // Items without a category are always kept; only those in a hidden category are removed.
    val visibleMovies = remember(movies, hiddenVodCategories, technical.hideBlockedContent) {
        if (!technical.hideBlockedContent || !vm.container.pinManager.hasPin()) {
            movies
        } else {
            movies.filter { movie -> movie.categoryId == null || movie.categoryId !in hiddenVodCategories }
        }
    }
    // Series follow the same rule as movies.
    val visibleSeries = remember(series, hiddenSeriesCategories, technical.hideBlockedContent) {
        if (!technical.hideBlockedContent || !vm.container.pinManager.hasPin()) {
            series
        } else {
            series.filter { show -> show.categoryId == null || show.categoryId !in hiddenSeriesCategories }
        }
    }
    // produceState runs its block in a coroutine, which allows suspending lookups such as the
    // episode lookups below. It starts with the unfiltered history and recomputes whenever any
    // listed key changes.
    val visibleHistory by produceState(
        initialValue = history,
        history,
        technical.hideBlockedContent,
        blockedLiveChannels,
        hiddenLiveCategories,
        hiddenVodCategories,
        hiddenSeriesCategories,
        myTvChannels
    ) {
        if (!technical.hideBlockedContent || !vm.container.pinManager.hasPin()) {
            value = history
            return@produceState
        }
        // Filtering rules depend on the entry type, and entries whose item can no longer be found
        // are dropped.
        value = history.filter { entry ->
            when (entry.type) {
                "LIVE" -> {
                    // A personal channel is checked only against blocked channel ids. Any other
                    // live entry must still be in the live list, with its id not blocked and its
                    // original category not hidden.
                    val personal = myTvChannels.firstOrNull { it.id == entry.itemId }
                    if (personal != null) {
                        personal.id !in blockedLiveChannels
                    } else {
                        val channel = live.firstOrNull { it.id == entry.itemId }
                        channel != null &&
                            channel.id !in blockedLiveChannels &&
                            channel.originalCategoryId !in hiddenLiveCategories
                    }
                }
                "VOD" -> {
                    // A movie missing from the list is dropped, and one without a category is
                    // kept.
                    val movie = movies.firstOrNull { it.id == entry.itemId }
                    movie != null && (movie.categoryId == null || movie.categoryId !in hiddenVodCategories)
                }
                "EPISODE" -> {
                    // An episode is kept only if both it and its series exist and the series
                    // category is not hidden; a missing series makes the == true test fail. Entry
                    // types not matched above are kept.
                    val episode = vm.container.library.episode(entry.itemId)
                    episode != null && vm.container.library.seriesItem(episode.seriesId)?.let {
                        it.categoryId == null || it.categoryId !in hiddenSeriesCategories
                    } == true
                }
                else -> true
            }
        }
    }
    // Indexes customizations by logical channel id. associateBy keeps the last entry when ids
    // repeat.
    val customizationIndex = remember(channelCustomizations) {
        channelCustomizations.associateBy { it.logicalChannelId }
    }

    Column(Modifier.fillMaxSize()) {
        MainNav(nav, "home")
        // rememberUpdatedState wraps the plain values as State for the item classes. The filtered
        // personal entries go in as the channel list shown under TV ao vivo.
        BoxWithConstraints(Modifier.fillMaxSize()) { HomeScreenContent(rememberUpdatedState(visibleHistory), rememberUpdatedState(live), rememberUpdatedState(myTvChannels), rememberUpdatedState(movies), rememberUpdatedState(series), customizationIndex, vm, nav, personalChannels, personalCategoryKey, personalChannelEntries, visibleMovies, visibleSeries) }
    }
}

// Lays out the action buttons, the recent, live, movie and series sections,
// and the rows that hold their items. The card size and horizontal padding
// follow the available width.
@Composable
fun BoxWithConstraintsScope.HomeScreenContent(
    historyState: State<List<WatchHistoryEntity>>,
    liveState: State<List<CanonicalChannelEntity>>,
    myTvState: State<List<CanonicalChannelEntity>>,
    moviesState: State<List<VodItemEntity>>,
    seriesState: State<List<SeriesItemEntity>>,
    channelCustomizations: Map<String, ChannelCustomizationEntity>,
    viewModel: AppViewModel,
    navController: NavHostController,
    myTvMembership: List<String>,
    myTvKey: String?,
    myTvChannels: List<CanonicalChannelEntity>,
    movies: List<VodItemEntity>,
    series: List<SeriesItemEntity>,
) {
    // At 950dp, for example, the padding is 36dp because the screen is not compact, while cards
    // use the smaller 220 by 154dp size. This happens because the two breakpoints differ (900dp
    // and 1000dp).
    val compactHome = maxWidth < 900.dp
    val homeHorizontalPadding = if (compactHome) 24.dp else 36.dp
    val homeVerticalPadding = 18.dp
    val mediaCardWidth = if (maxWidth < 1000.dp) 220.dp else 252.dp
    val mediaCardHeight = if (maxWidth < 1000.dp) 154.dp else 172.dp

    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState())
            .padding(horizontal = homeHorizontalPadding, vertical = homeVerticalPadding),
    ) {
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
            // These buttons push the live, guide and search routes on top of home.
            FocusButton("Assistir TV", onClick = { navController.navigateToLive() })
            FocusButton("Abrir guia", onClick = { navController.navigateToGuide() })
            FocusButton("Buscar", onClick = { navController.navigateToSearch() })
        }
        // This section is gated on historyState only. When that list is empty, the title and row
        // are dropped even if myTvMembership has entries.
        if (historyState.value.isNotEmpty()) {
            SectionTitle("Continuar / recentes")
            LazyRow(
                horizontalArrangement = Arrangement.spacedBy(14.dp),
            ) {
                // At most the twelve most recent entries, in the order the state already holds.
                val recentEntries = historyState.value.take(12)
                // One HomeItemContent serves every recent entry. It receives the card height as
                // the poster size and the card width as the live size, and an empty key when there
                // is no personal list.
                val recentItem = HomeItemContent(
                    items = recentEntries,
                    customById = channelCustomizations,
                    virtualMyTvChannels = myTvState,
                    live = liveState,
                    movies = moviesState,
                    vm = viewModel,
                    posterCard = mediaCardHeight,
                    liveCard = mediaCardWidth,
                    nav = navController,
                    myTvMembership = myTvMembership,
                    myTvKey = myTvKey.orEmpty(),
                    seriesList = seriesState,
                )
                // Items are addressed by index, without keys.
                items(recentEntries.size) { index -> recentItem(this, index) }
            }
        }
        SectionTitle("TV ao vivo")
        if (myTvChannels.isEmpty()) {
            // With no personal channels, the section shows a fixed message panel instead of rows.
            TvPanel(Modifier.fillMaxWidth(), content = ComposableSingletonsCoreScreens.emptyMyTvMessage)
        } else {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // Shows at most eight rows, and each field prefers the customization, so a custom
                // number 5 overrides channel number 12. A click plays the channel with the
                // personal list key as the return route; a long click opens the editor.
                myTvChannels.take(8).forEach { channel ->
                    val info = channelCustomizations[channel.id]
                    HomeChannelListRow(
                        vm = viewModel,
                        channel = channel,
                        title = info?.customName ?: channel.displayName,
                        logoUrl = info?.customLogoUrl ?: channel.logoUrl,
                        channelNumber = info?.customNumber ?: channel.channelNumber,
                        onClick = { navController.navigateToPlayer(channel, myTvKey) },
                        onLongClick = { navController.navigateToChannelEditor(channel) },
                    )
                }
            }
            // The all-channels button appears only when more than eight channels would be listed.
            if (myTvChannels.size > 8) {
                Spacer(Modifier.height(8.dp))
                FocusButton("Ver todos os canais", onClick = { navController.navigateToLiveFromHome() })
            }
        }
        SectionTitle("Filmes")
        LazyRow(
            horizontalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            // Shows at most 18 movies, indexed without keys, and passes the card height as the
            // only size.
            val shownMovies = movies.take(18)
            val movieItem = HomeVodItemContent(shownMovies, mediaCardHeight, navController)
            items(shownMovies.size) { index -> movieItem(this, index) }
        }
        SectionTitle("Séries")
        LazyRow(
            horizontalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            // Series have the same limit of 18.
            val shownSeries = series.take(18)
            val seriesItem = HomeSeriesItemContent(shownSeries, mediaCardHeight, navController)
            items(shownSeries.size) { index -> seriesItem(this, index) }
        }
        Spacer(Modifier.height(48.dp))
    }
}

/**
 * This and the next two helpers push their route without popping anything or using single-top.
 */
private fun NavHostController.navigateToLive() = navigate("live")

private fun NavHostController.navigateToGuide() = navigate("guide")

private fun NavHostController.navigateToSearch() = navigate("search")

// The home rows of the other home design; HomeScreenContent uses HomeItemContent,
// HomeVodItemContent and HomeSeriesItemContent.
// Home row with the twelve most recent watch history entries.
private fun LazyListScope.watchHistoryRow(
    history: State<List<WatchHistoryEntity>>,
    liveChannelsById: Map<Long, CanonicalChannelEntity>,
    channels: State<List<CanonicalChannelEntity>>,
    vodItems: State<List<VodItemEntity>>,
    seriesItems: State<List<SeriesItemEntity>>,
    viewModel: AppViewModel,
    imageWidth: Float,
    blurThumbnail: Float,
    navController: NavHostController,
    episodeQueue: List<EpisodeEntity>,
    customRowLabel: String,
    focusedEntry: State<String>
) {
    // Takes the first twelve entries of the current history and keys the items by entry id. The
    // float width is converted to dp for both card sizes.
    val entries = history.recentWatchHistory().take(12)
    items(entries, key = { it.id }) { entry ->
        HomeItemContent(entries, emptyMap(), channels, channels, vodItems, viewModel, imageWidth.dp, imageWidth.dp, navController, emptyList(), customRowLabel, seriesItems)(this, entries.indexOf(entry))
    }
}

private fun LazyListScope.vodItemsRow(items: List<VodItemEntity>, imageWidth: Float, navController: NavHostController) {
    // Shows at most 18 movies keyed by id as 2:3 posters. The subtitle is the year or "Filme", and
    // a click opens the movie route.
    val shownItems = items.take(18)
    items(shownItems, key = { it.id }) { item ->
        TvCard(
            title = item.name,
            subtitle = item.year ?: "Filme",
            imageUrl = item.streamIcon, modifier = Modifier.width(imageWidth.dp), aspectRatio = 2f / 3f, onClick = { navController.navigate(Routes.movie(item.id)) }
        )
    }
}

private fun LazyListScope.seriesItemsRow(items: List<SeriesItemEntity>, imageWidth: Float, navController: NavHostController) {
    // Uses the same layout for series, with the release date or "Série" as subtitle and the series
    // detail route.
    val shownItems = items.take(18)
    items(shownItems, key = { it.id }) { item ->
        TvCard(
            title = item.name,
            subtitle = item.releaseDate ?: "Série",
            imageUrl = item.cover, modifier = Modifier.width(imageWidth.dp), aspectRatio = 2f / 3f, onClick = { navController.navigate(Routes.seriesDetail(item.id)) }
        )
    }
}

/**
 * The second argument is the return key. From home it is the personal list key, which may be null.
 */
private fun NavHostController.navigateToPlayer(item: CanonicalChannelEntity, queueGroupTitle: String?) = navigate(Routes.player(item.id, queueGroupTitle))

private fun NavHostController.navigateToChannelEditor(item: CanonicalChannelEntity) = navigate(Routes.channelEditor(item.id))

/**
 * Uses the same "live" route as navigateToLive.
 */
private fun NavHostController.navigateToLiveFromHome() = navigate("live")

/**
 * This and the following State accessors each return the state's current value. Reading that value
 * inside composition subscribes the caller to changes.
 */
private fun State<List<UserProfileEntity>>.userProfilesState(): List<UserProfileEntity> = value

private fun State<List<ServerProfileEntity>>.serverProfilesState(): List<ServerProfileEntity> = value

private fun State<OperationState>.serverListOperationState(): OperationState = value

/**
 * Writes the selection; clearServerListEntity calls it with null.
 */
private fun MutableState<ServerProfileEntity?>.setSelectedServer(value: ServerProfileEntity?) {
    this.value = value
}

/**
 * Each draft setter replaces the whole value.
 */
private fun MutableState<String>.setServerName(value: String) {
    this.value = value
}

private fun MutableState<String>.setServerUrl(value: String) {
    this.value = value
}

private fun MutableState<String>.setServerUsername(value: String) {
    this.value = value
}

private fun MutableState<String>.setServerPassword(value: String) {
    this.value = value
}

private fun State<OperationState>.syncOperationState(): OperationState = value

private fun State<Pair<EpgProgramEntity?, EpgProgramEntity?>>.epgPairState(): Pair<EpgProgramEntity?, EpgProgramEntity?> = value

private fun State<List<CanonicalChannelEntity>>.liveChannelsState(): List<CanonicalChannelEntity> = value

private fun State<List<CanonicalChannelEntity>>.myTvChannelsState(): List<CanonicalChannelEntity> = value

private fun State<List<VodItemEntity>>.vodItemsState(): List<VodItemEntity> = value

private fun State<List<SeriesItemEntity>>.seriesItemsState(): List<SeriesItemEntity> = value

private fun State<List<WatchHistoryEntity>>.watchHistoryState(): List<WatchHistoryEntity> = value

private fun State<List<CustomCategoryEntity>>.customCategoriesState(): List<CustomCategoryEntity> = value

private fun State<List<ChannelCustomizationEntity>>.channelCustomizationsState(): List<ChannelCustomizationEntity> = value

private fun State<List<CategoryCustomizationEntity>>.categoryCustomizationsState(): List<CategoryCustomizationEntity> = value

private fun State<TechnicalSettings>.technicalSettingsState(): TechnicalSettings = value

private fun State<ServerProfileEntity?>.serverProfileState(): ServerProfileEntity? = value

private fun State<List<String>>.blockedLiveChannelsState(): List<String> = value

private fun State<List<String>>.blockedLiveCategoriesState(): List<String> = value

private fun State<List<String>>.blockedCustomCategoriesState(): List<String> = value

private fun State<List<String>>.blockedVodCategoriesState(): List<String> = value

private fun State<List<String>>.blockedSeriesCategoriesState(): List<String> = value

/**
 * watchHistoryRow reads the history list through this accessor, as it is held.
 */
private fun State<List<WatchHistoryEntity>>.recentWatchHistory(): List<WatchHistoryEntity> = value

private fun State<String>.homeStringState(): String = value

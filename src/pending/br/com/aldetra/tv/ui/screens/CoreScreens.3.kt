package br.com.aldetra.tv.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.NavHostController
import br.com.aldetra.tv.database.ServerProfileEntity
import br.com.aldetra.tv.ui.AppViewModel
import br.com.aldetra.tv.ui.theme.AppColors
import kotlinx.coroutines.delay

@Composable
fun ServerListScreen(
    vm: AppViewModel,
    nav: NavHostController
) {
    val servers by vm.servers.collectAsStateWithLifecycle()
    val operation by vm.operation.collectAsStateWithLifecycle()

    // Evaluated only on first composition, so the form opens by itself when no servers are known
    // yet. The key-less remember means a later change in the server list never reopens or closes
    // it.
    var adding by remember { mutableStateOf(servers.isEmpty()) }
    var serverBeingDeleted by remember { mutableStateOf<ServerProfileEntity?>(null) }

    var name by remember { mutableStateOf("") }
    var url by remember { mutableStateOf("") }
    var username by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }

    // Focus dos campos do formulário. Ao abrir "Adicionar servidor", o foco entra no
    // primeiro campo.
    val nameFocus = remember { FocusRequester() }
    val urlFocus = remember { FocusRequester() }
    val usernameFocus = remember { FocusRequester() }
    val passwordFocus = remember { FocusRequester() }
    val saveFocus = remember { FocusRequester() }

    // Restarts on every change of adding but only acts when it turns true. The short delay gives
    // the form time to be composed and laid out so nameFocus is attached before requestFocus is
    // called.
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
        // Below 560dp wide, titles and padding shrink for narrow windows.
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
                // Refresh is offered only when at least one server exists. Existing UI state is
                // kept while importing.
                if (servers.isNotEmpty()) {
                    NavChip("Atualizar", TV.IconRefresh, onClick = { vm.importAll(preserveUiState = true) })
                }
            }

            Box(
                Modifier
                    .fillMaxWidth()
                    .background(AppColors.surfaceElevated, RoundedCornerShape(8.dp))
                    .border(1.dp, AppColors.accent.copy(alpha = 0.35f), RoundedCornerShape(8.dp))
                    .padding(if (compact) 14.dp else 20.dp)
            ) {
                // While an operation is busy the progress bar replaces the status text entirely.
                if (operation.busy) {
                    IndeterminateProgress()
                } else {
                    Column {
                        // An empty or blank message falls back to the hint. The text turns red
                        // whenever an error is present, and the error itself is shown under it.
                        Text(
                            operation.message.ifBlank { "Pronto. Carregue a biblioteca depois de salvar o servidor." },
                            color = if (operation.error != null) AppColors.error else AppColors.textSecondary,
                            fontSize = 14.sp
                        )
                        operation.error?.let { Text(it, color = AppColors.error, fontSize = 13.sp) }
                    }
                }
            }

            // Lista
            servers.forEach { s ->
                ServerRow(s, onClick = { vm.selectServer(s.id); nav.navigate(TV.CHANNELS) },
                    onImport = { vm.importAll(s.id) },
                    onDelete = { serverBeingDeleted = s })
            }

            Spacer(Modifier.height(14.dp))

            if (!adding) {
                NavChip("+ Adicionar servidor", TV.IconAdd, onClick = { adding = true })
            } else {
                // State remembered inside this branch, such as the advanced toggle, is dropped
                // when adding turns false, so reopening the form always starts in simple mode.
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .background(Color(0xFF15151D), RoundedCornerShape(10.dp))
                        .padding(16.dp)
                ) {
                    // Beginner/Power setup toggle
                    var advanced by remember { mutableStateOf(false) }
                    Text("Adicionar servidor IPTV", color = AppColors.textPrimary,
                        fontSize = 22.sp, fontWeight = FontWeight.Bold)

                    Row(modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
                        verticalAlignment = Alignment.CenterVertically) {
                        NavChip("Modo simples", TV.IconPower, selected = !advanced,
                            onClick = { advanced = false })
                        Spacer(Modifier.width(8.dp))
                        NavChip("Modo avançado", TV.IconSettings, selected = advanced,
                            onClick = { advanced = true })
                    }

                    if (!advanced) {
                        Text(
                            "Cole a URL M3U ou Xtream usada pelo xtream-ui-web, ou preencha manualmente.",
                            color = AppColors.textSecondary, fontSize = 13.sp,
                            modifier = Modifier.padding(top = 6.dp, bottom = 12.dp)
                        )
                        ProviderUrlInput(
                            url = url,
                            onUrlChanged = { url = it },
                            onParsed = { host, parsedUser, parsedPass ->
                                url = host; username = parsedUser; password = parsedPass
                                if (name.isBlank()) name = host.substringAfter("://")
                                    .substringBefore("/")
                                    .removePrefix("www.")
                            }
                        )
                    }

                    if (advanced) {
                        // Saving through this form resets the same fields and collapses the panel,
                        // just like the Salvar button below.
                        BasicIptvForm(vm, onSaved = { _ ->
                            adding = false
                            name = ""; url = ""; username = ""; password = ""
                        })
                    }

                    Spacer(Modifier.height(10.dp))

                    ScreenTextField(
                        value = name,
                        onValueChange = { name = it; },
                        label = "Nome do servidor",
                        placeholder = "Meu IPTV",
                        modifier = Modifier.focusRequester(nameFocus)
                    )
                    ScreenTextField(
                        value = url,
                        onValueChange = { url = it; },
                        label = "URL do servidor",
                        placeholder = "http://host:porta ou URL M3U completa",
                        modifier = Modifier.focusRequester(urlFocus)
                    )
                    ScreenTextField(
                        value = username,
                        onValueChange = { username = it; },
                        label = "Usuário",
                        placeholder = "usuário da linha Xtream",
                        modifier = Modifier.focusRequester(usernameFocus)
                    )
                    ScreenTextField(
                        value = password,
                        onValueChange = { password = it; },
                        label = "Senha",
                        placeholder = "senha da linha Xtream",
                        masked = true,
                        imeAction = ImeAction.Done,
                        modifier = Modifier.focusRequester(passwordFocus)
                    )

                    // In advanced mode the manual fields and BasicIptvForm are both shown, and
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
                        // Blank names fall back to "IPTV" and all fields are trimmed. The form is
                        // cleared and collapsed only when save reports ok, so on failure the typed
                        // values stay for correction.
                        NavChip(
                            "Salvar",
                            TV.IconAdd,
                            selected = true,
                            focusRequester = saveFocus,
                            onClick = {
                                vm.addServer(
                                    name = name.trim().ifBlank { "IPTV" },
                                    baseUrl = url.trim(),
                                    username = username.trim(),
                                    password = password.trim(),
                                    save = { ok ->
                                        if (ok) {
                                            // Limpar e recolher a UI
                                            adding = false
                                            name = ""
                                            url = ""
                                            username = ""
                                            password = ""
                                        }
                                    }
                                )
                            }
                        )
                    }
                }
            }
        }
    }

    // Shown outside the scrolling box so the dialog is not part of the list layout. The target is
    // cleared before deleteServer, so the dialog closes whatever the deletion does next.
    serverBeingDeleted?.let { server ->
        AlertDialog(
            onDismissRequest = { serverBeingDeleted = null },
            containerColor = AppColors.surface,
            titleContentColor = AppColors.textPrimary,
            textContentColor = AppColors.textSecondary,
            title = { Text("Excluir servidor?") },
            text = { Text("“${server.name}” será removido com toda a biblioteca, seleções, perfil e cache salvo neste aparelho.") },
            confirmButton = {
                NavChip("Excluir", TV.IconDelete, onClick = {
                    serverBeingDeleted = null
                    vm.deleteServer(server.id)
                })
            },
            dismissButton = {
                NavChip("Cancelar", onClick = { serverBeingDeleted = null })
            }
        )
    }
}

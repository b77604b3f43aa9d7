package br.com.aldetra.tv.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController
import br.com.aldetra.tv.database.ServerProfileEntity
import br.com.aldetra.tv.ui.AppViewModel
import br.com.aldetra.tv.ui.OperationState
import br.com.aldetra.tv.ui.Routes
import br.com.aldetra.tv.ui.components.FocusButton
import br.com.aldetra.tv.ui.theme.AppColors

/**
 * The caller owns the field states and focus requesters; this form only reads and writes them.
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
    // With no saved profiles this is the first setup, so the heading says so.
    Text(if (profiles.isEmpty()) "Configure sua primeira conexão" else "Nova conexão", style = MaterialTheme.typography.headlineSmall)
    Text("Toque nos campos para preencher os dados do servidor.", color = AppColors.textSecondary, style = MaterialTheme.typography.bodyMedium)
    Spacer(Modifier.height(2.dp))
    // Focus chain runs name, host, user, password, then the submit button. The name field has no
    // previous target, so it starts the chain.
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
    // The button stays disabled until host, user and password are non-blank. The name is passed as
    // typed and may be blank.
    FocusButton(
      text = "Testar e salvar",
      enabled = isReady,
      onClick = {
        model.addServer(name.value, host.value, user.value, password.value) { server -> controller.navigate(Routes.region(server.id)) }
      },
      modifier = Modifier
        .focusRequester(submitRequester)
        .onPreviewKeyEvent {
          // Up on the button moves focus back to the password field.
          if (it.type == KeyEventType.KeyDown && it.key == Key.DirectionUp) {
            // Returning true consumes the key-down so no other focus handling acts on it as well;
            // every other key and event type returns false and passes through unchanged.
            passwordRequester.requestFocus()
            true
          } else {
            false
          }
        }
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
  FocusButton("Cancelar", onClick = removeTarget::clearSelection)
}

/**
 * Setting the value to null means no server is marked for removal. Both the remove and the cancel
 * button end the selection this way.
 */
private fun MutableState<ServerProfileEntity?>.clearSelection() {
  value = null
}

package br.com.aldetra.tv.ui.screens

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController
import br.com.aldetra.tv.ui.AppViewModel
import br.com.aldetra.tv.ui.components.TvPanel
import br.com.aldetra.tv.ui.theme.AppColors

fun clearServerListEntity(state: MutableState<ServerProfileEntity?>) = assignServerEntity(state, null)

@Composable
private fun ServerFormField(
    value: String,
    onValueChange: (String) -> Unit,
    label: String,
    placeholder: String,
    focusRequester: FocusRequester,
    previousFocus: FocusRequester?,
    nextFocus: FocusRequester,
    keyboardType: KeyboardType,
    password: Boolean = false
) {
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = Modifier
            .fillMaxWidth()
            .focusRequester(focusRequester)
            .focusProperties {
                // Declares the same up/down targets for focus search, used when the key is not
                // consumed by the preview handler.
                down = nextFocus
                if (previousFocus != null) up = previousFocus
            }
            .onPreviewKeyEvent { event -> moveServerFormFocus(event, previousFocus, nextFocus) },
        label = { Text(label) },
        placeholder = { Text(placeholder) },
        visualTransformation = if (password) PasswordVisualTransformation() else VisualTransformation.None,
        keyboardOptions = KeyboardOptions(keyboardType = keyboardType, imeAction = ImeAction.Next),
        keyboardActions = KeyboardActions(onNext = { nextFocus.requestFocus() }),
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
    // Only key-down is handled, so one press moves focus once; the matching key-up falls through
    // unconsumed.
    if (event.type != KeyEventType.KeyDown) return false
    return when (event.key) {
        Key.DirectionDown -> {
            nextFocus.requestFocus()
            true
        }
        Key.DirectionUp -> {
            // On the first field there is no previous target, so Up returns false and the key
            // continues to the field's normal handling.
            previousFocus?.requestFocus()
            previousFocus != null
        }
        else -> false
    }
}

@Composable
fun RegionScreen(vm: AppViewModel, nav: NavHostController, serverId: String) {
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        // Caps the panel at 820dp wide and centres it on large screens.
        TvPanel(Modifier.widthIn(max = 820.dp).fillMaxWidth().padding(28.dp)) { regionScreenPanel(vm, serverId, nav) }
    }
}

@Composable
private fun ColumnScope.regionScreenPanel(vm: AppViewModel, serverId: String, nav: NavHostController) {
    Text("Escolha sua região")
    vm.regions.forEach {
        // The server is accessed before navigating; popping up to the start destination
        // inclusively leaves splash as the only back-stack entry, so Back cannot return here.
        DestinationButton(it.displayName) { vm.accessServer(serverId, it.id); nav.navigate("splash") { popUpTo(nav.graph.startDestinationId) { inclusive = true } } }
    }
}

/*
 * Renders the app-update UI from an `UpdateState` snapshot and turns user actions into calls on
 * `AppUpdateManager`. There are three entry points: a full-screen mandatory gate, an optional
 * dialog and a settings section. All three share `UpdateProgress` and `UpdateActionButton`, and
 * `UpdateActionButton` maps each `UpdatePhase` to one labelled button wired to a manager action.
 * Both prompts handle D-pad focus the same way: they remember two `FocusRequester`s, wait one
 * frame before requesting focus, and move between the buttons through left/right callbacks.
 */
package br.com.aldetra.tv.ui.screens

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties

import br.com.aldetra.tv.ui.components.FocusButton
import br.com.aldetra.tv.ui.theme.AppColors
import br.com.aldetra.tv.updater.AppUpdateManager
import br.com.aldetra.tv.updater.UpdatePhase
import br.com.aldetra.tv.updater.UpdateState

@Composable
fun MandatoryUpdateScreen(manager: AppUpdateManager, state: UpdateState) {
    val primaryFocus = remember { FocusRequester() }
    val verifyFocus = remember { FocusRequester() }
    // True in every phase except DOWNLOADING and INSTALLING, the same two phases in which
    // `UpdateActionButton` renders a disabled button, so focus is never sent to a disabled primary
    // button.
    val primaryEnabled = state.phase !in setOf(UpdatePhase.DOWNLOADING, UpdatePhase.INSTALLING)

    // Consumes back presses with an empty handler, so the user cannot leave this screen with back.
    BackHandler(enabled = true) { /* required update cannot be skipped */ }
    // Keyed on phase and release version code, so focus is placed again whenever the phase changes
    // or a different release arrives.
    LaunchedEffect(state.phase, state.release?.versionCode) {
        // Waits for the next frame so the requesters are attached to their buttons before
        // `requestFocus` runs; `runCatching` absorbs the exception thrown if a requester is still
        // unattached.
        withFrameNanos {}
        runCatching {
            // While DOWNLOADING both buttons are disabled, so no focus is requested; while
            // INSTALLING only the verify button is enabled and it takes focus.
            if (primaryEnabled) primaryFocus.requestFocus()
            else if (state.phase != UpdatePhase.DOWNLOADING) verifyFocus.requestFocus()
        }
    }

    Box(
        modifier = Modifier.fillMaxSize().background(AppColors.background).padding(36.dp),
        contentAlignment = Alignment.Center
    ) {
        Surface(modifier = Modifier.fillMaxWidth().widthIn(max = 820.dp), shape = RoundedCornerShape(28.dp), color = AppColors.surface, shadowElevation = 16.dp) {
            Column(modifier = Modifier.padding(34.dp), verticalArrangement = Arrangement.spacedBy(14.dp)) {
                Text("AldeTra", color = AppColors.primary, style = MaterialTheme.typography.titleMedium)
                Text("Atualização necessária", style = MaterialTheme.typography.headlineLarge, fontWeight = FontWeight.Bold)
                Text("Esta versão precisa ser atualizada para continuar usando o aplicativo com segurança.", color = AppColors.textSecondary, style = MaterialTheme.typography.bodyLarge)
                // The version lines and notes appear only once a release is known.
                state.release?.let { release ->
                    Text("Versão instalada: 0.1.0-mobile.10", color = AppColors.textSecondary)
                    Text("Nova versão: ${release.versionName}", color = AppColors.textPrimary, fontWeight = FontWeight.Bold)
                    // Notes are shown only when non-null and non-blank.
                    if (!release.releaseNotes.isNullOrBlank()) {
                        Spacer(Modifier.height(4.dp))
                        Text("Novidades", color = AppColors.primary, fontWeight = FontWeight.Bold)
                        Text(release.releaseNotes, color = AppColors.textSecondary)
                    }
                }
                UpdateProgress(state)
                // The message is drawn in the error colour only in the ERROR phase.
                state.message?.let { Text(it, color = if (state.phase == UpdatePhase.ERROR) AppColors.error else AppColors.textSecondary) }
                Spacer(Modifier.height(4.dp))
                Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                    // `required = true` selects the "Baixar atualização" label for the default
                    // phases; pressing right moves focus to the verify button.
                    UpdateActionButton(
                        manager = manager,
                        state = state,
                        required = true,
                        requester = primaryFocus,
                        onRight = { runCatching { verifyFocus.requestFocus() } }
                    )
                    // Disabled only while DOWNLOADING, so during INSTALLING it is the one
                    // focusable button; pressing left returns to the primary button only when that
                    // button is enabled.
                    FocusButton(
                        text = "Verificar novamente",
                        onClick = manager::refreshNow,
                        enabled = state.phase != UpdatePhase.DOWNLOADING,
                        requester = verifyFocus,
                        onLeft = { if (primaryEnabled) runCatching { primaryFocus.requestFocus() } }
                    )
                }
            }
        }
    }
}

@Composable
fun OptionalUpdateNotice(manager: AppUpdateManager, state: UpdateState) {
    // Returning before `remember` means nothing is composed while hidden, and new requesters are
    // created each time the notice reappears.
    if (!state.optionalVisible) return
    val primaryFocus = remember { FocusRequester() }
    val secondaryFocus = remember { FocusRequester() }
    val actionEnabled = state.phase !in setOf(UpdatePhase.DOWNLOADING, UpdatePhase.INSTALLING)
    LaunchedEffect(state.release?.versionCode, state.phase) {
        withFrameNanos {}
        runCatching {
            // Unlike the mandatory screen, the "Depois" button is never disabled, so it takes
            // focus whenever the action button is disabled, including during a download.
            if (actionEnabled) primaryFocus.requestFocus() else secondaryFocus.requestFocus()
        }
    }
    // Back press routes to `dismissOptional`, while outside clicks are ignored; turning off the
    // platform default width lets the Box fill the window so the Surface can size itself up to
    // 720dp.
    Dialog(
        onDismissRequest = manager::dismissOptional,
        properties = DialogProperties(dismissOnBackPress = true, dismissOnClickOutside = false, usePlatformDefaultWidth = false)
    ) {
        Box(
            modifier = Modifier.fillMaxSize().padding(horizontal = 48.dp, vertical = 36.dp),
            contentAlignment = Alignment.Center
        ) {
            Surface(
                modifier = Modifier.fillMaxWidth().widthIn(max = 720.dp),
                shape = RoundedCornerShape(24.dp),
                color = AppColors.surface,
                tonalElevation = 8.dp,
                shadowElevation = 18.dp
            ) {
                Column(modifier = Modifier.padding(30.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                    Text("Atualização disponível", color = AppColors.primary, style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
                    // With no release this shows just the app name followed by a space.
                    Text(
                        "AldeTra ${state.release?.versionName.orEmpty()}",
                        color = AppColors.textPrimary,
                        style = MaterialTheme.typography.headlineSmall
                    )
                    state.release?.releaseNotes?.takeIf { it.isNotBlank() }?.let {
                        Text(it, color = AppColors.textSecondary, style = MaterialTheme.typography.bodyLarge)
                    }
                    UpdateProgress(state)
                    state.message?.let {
                        Text(it, color = if (state.phase == UpdatePhase.ERROR) AppColors.error else AppColors.textSecondary)
                    }
                    Spacer(Modifier.height(4.dp))
                    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
                        // Both buttons carry `weight(1f)`, so they split the row width equally.
                        UpdateActionButton(
                            manager = manager,
                            state = state,
                            required = false,
                            modifier = Modifier.weight(1f),
                            requester = primaryFocus,
                            onRight = { runCatching { secondaryFocus.requestFocus() } }
                        )
                        // Enabled in every phase, so the notice can be dismissed even
                        // mid-download.
                        FocusButton(
                            text = "Depois",
                            onClick = manager::dismissOptional,
                            modifier = Modifier.weight(1f),
                            requester = secondaryFocus,
                            onLeft = { if (actionEnabled) runCatching { primaryFocus.requestFocus() } }
                        )
                    }
                }
            }
        }
    }
}

/**
 * Emits its elements straight into the caller's layout rather than wrapping them in its own
 * container.
 */
@Composable
fun UpdateSettingsContent(manager: AppUpdateManager, state: UpdateState) {
    Text("Versão instalada: 0.1.0-mobile.10 (10)", color = AppColors.textPrimary)
    Text("Smartphone / Tablet", color = AppColors.textSecondary)
    Text("Canal de atualização: ${manager.platform}", color = AppColors.textSecondary)
    Spacer(Modifier.height(10.dp))
    // `updateAvailable` is checked before the phase, so a pending release is shown even while the
    // phase is CHECKING or ERROR.
    if (state.updateAvailable) {
        Text("Nova versão: ${state.release?.versionName} (${state.release?.versionCode})", color = AppColors.primary, style = MaterialTheme.typography.titleLarge)
        // Only flags the update as mandatory; unlike `MandatoryUpdateScreen`, this section does
        // not block back navigation.
        if (state.required) Text("Atualização obrigatória", color = AppColors.warning, fontWeight = FontWeight.Bold)
        state.release?.releaseNotes?.takeIf { it.isNotBlank() }?.let {
            Spacer(Modifier.height(6.dp))
            Text(it, color = AppColors.textSecondary)
        }
    } else if (state.phase == UpdatePhase.CHECKING) {
        Text("Verificando atualizações...", color = AppColors.textSecondary)
    } else if (state.phase == UpdatePhase.UP_TO_DATE) {
        Text("Você está usando a versão mais recente.", color = AppColors.primary)
    } else if (state.phase == UpdatePhase.ERROR) {
        // Falls back to a generic failure text when the state carries no message.
        Text(state.message ?: "Falha ao verificar atualização.", color = AppColors.error)
    } else {
        Text("Verifique se há uma nova versão disponível.", color = AppColors.textSecondary)
    }
    UpdateProgress(state)
    // In the ERROR phase the message is left to the ERROR branch above; in every other phase it is
    // printed below the progress bar.
    state.message?.takeIf { state.phase != UpdatePhase.ERROR }?.let { Text(it, color = AppColors.textSecondary) }
    Spacer(Modifier.height(12.dp))
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
        // The action button appears only when an update exists, and `state.required` picks its
        // default label.
        if (state.updateAvailable) UpdateActionButton(manager = manager, state = state, required = state.required)
        FocusButton(
            text = "Verificar agora",
            onClick = manager::refreshNow,
            enabled = state.phase != UpdatePhase.DOWNLOADING
        )
    }
    Spacer(Modifier.height(8.dp))
    Text("O APK é validado por SHA-256 e pela mesma assinatura digital do aplicativo instalado antes de abrir o instalador do sistema.", color = AppColors.textSecondary)
}

@Composable
private fun UpdateProgress(state: UpdateState) {
    // Renders nothing outside the DOWNLOADING phase.
    if (state.phase == UpdatePhase.DOWNLOADING) {
        // The lambda form reads progress at draw time, and clamping keeps the bar within 0..1.
        LinearProgressIndicator(progress = { state.progress.coerceIn(0f, 1f) }, modifier = Modifier.fillMaxWidth())
        // Percentage is truncated, not rounded: progress 0.456 gives 45.6, which shows as 45%.
        Text("Baixando ${(state.progress * 100).toInt()}%", color = AppColors.textSecondary)
    }
}

@Composable
private fun UpdateActionButton(
    manager: AppUpdateManager,
    state: UpdateState,
    required: Boolean,
    modifier: Modifier = Modifier,
    requester: FocusRequester? = null,
    onLeft: (() -> Unit)? = null,
    onRight: (() -> Unit)? = null
) {
    // Every branch forwards the same modifier, requester and left/right callbacks, so focus wiring
    // survives label changes between phases. DOWNLOADING and INSTALLING show disabled buttons with
    // no-op clicks. ERROR retries through `downloadUpdate`, not a fresh check. Phases not listed,
    // such as CHECKING or UP_TO_DATE, fall to the default download button.
    when (state.phase) {
        UpdatePhase.DOWNLOADING -> FocusButton("Baixando...", { }, modifier = modifier, enabled = false, requester = requester, onLeft = onLeft, onRight = onRight)
        UpdatePhase.NEEDS_PERMISSION -> FocusButton("Permitir instalação", manager::requestInstallPermission, modifier = modifier, requester = requester, onLeft = onLeft, onRight = onRight)
        UpdatePhase.READY -> FocusButton("Instalar atualização", manager::installDownloaded, modifier = modifier, requester = requester, onLeft = onLeft, onRight = onRight)
        UpdatePhase.INSTALLING -> FocusButton("Instalador aberto", { }, modifier = modifier, enabled = false, requester = requester, onLeft = onLeft, onRight = onRight)
        UpdatePhase.ERROR -> FocusButton("Tentar novamente", manager::downloadUpdate, modifier = modifier, requester = requester, onLeft = onLeft, onRight = onRight)
        else -> FocusButton(
            text = if (required) "Baixar atualização" else "Atualizar agora",
            onClick = manager::downloadUpdate,
            modifier = modifier,
            requester = requester,
            onLeft = onLeft,
            onRight = onRight
        )
    }
}

package br.com.aldetra.tv.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import br.com.aldetra.tv.core.PinManager
import br.com.aldetra.tv.ui.AppViewModel
import br.com.aldetra.tv.ui.components.ParentalActionButton
import br.com.aldetra.tv.ui.theme.AppColors
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Content of the parental block row: the title, the lock status text, and the
// PIN-gated toggle button with its click handler.
@Composable
private fun ColumnScope.parentalBlockRowContent(
    model: AppViewModel,
    currentProfileId: String?,
    scope: CoroutineScope,
    parentalBlocked: MutableState<Boolean>,
    pinValue: String?,
    pinHint: String?,
    canConfigure: Boolean,
    pinRequired: Boolean,
    onParentalVerified: () -> Unit,
    parentalPinTitle: String,
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                text = parentalPinTitle,
                color = AppColors.TextPrimary,
                style = MaterialTheme.typography.titleMedium,
            )
            Text(
                text = if (isParentalBlocked(parentalBlocked)) "Bloqueado por PIN" else "Liberado",
                color = if (isParentalBlocked(parentalBlocked)) AppColors.Warning else AppColors.TextSecondary,
            )
        }
        ParentalActionButton(
            text = if (isParentalBlocked(parentalBlocked)) "Desbloquear" else "Bloquear",
            pinManager = model.container.pinManager,
            onClick = remember(currentProfileId, scope, parentalBlocked, model, pinValue, pinHint) {
                {
                    // With no profile the click does nothing; the button is also disabled then.
                    if (currentProfileId != null) {
                        scope.launch {
                            if (isParentalBlocked(parentalBlocked)) {
                                val saved = PinManager.extractSecret(pinValue)
                                val input = pinPrompt(
                                    model = model,
                                    description = "Informe a senha para liberar os canais marcados para controle dos pais.",
                                    expectedPin = saved,
                                    hint = pinHint,
                                )
                                // A null prompt result or a wrong PIN leaves the block on and
                                // changes nothing.
                                if (input != null && PinManager.matches(saved, input)) {
                                    // Throws IllegalArgumentException if pinValue is null, even
                                    // after the entered PIN matched the extracted secret.
                                    val rawPin = requireNotNull(pinValue)
                                    // A stored hashed PIN, whether a recognized hashed payload or
                                    // prefixed "hash:", unlocks without passing the typed PIN
                                    // along; only a plain stored PIN is handed to unlockWithPin.
                                    if (PinManager.isHashedPayload(rawPin) || rawPin.startsWith("hash:")) {
                                        model.container.pinManager.unlockTemporarily()
                                    } else {
                                        model.container.pinManager.unlockWithPin(input)
                                    }
                                    // The local state flips before the per-profile setting is
                                    // stored, so the label changes in this composable too.
                                    parentalBlocked.value = false
                                    model.setParentalBlockedForProfile(currentProfileId, false)
                                }
                            } else {
                                // Blocking needs no PIN; only unlocking prompts.
                                parentalBlocked.value = true
                                model.setParentalBlockedForProfile(currentProfileId, true)
                            }
                        }
                    }
                }
            },
            enabled = canConfigure && currentProfileId != null,
            requiresPinToOpen = pinRequired,
            onPinVerified = onParentalVerified,
        )
    }
}

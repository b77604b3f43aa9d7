/*
 * Gates an action behind a numeric PIN checked by PinManager.verify, either through a button that
 * opens its own PIN dialog or through a dialog whose visibility the caller controls. Both keep the
 * typed PIN, an error flag and two focus requesters in remembered state, clear the PIN and error
 * each time the dialog opens, and ask for focus on the PIN field one frame later. The confirm
 * button sends focus up to the PIN field, and the field is handed the confirm button as its
 * moveDown target. The authorization callback runs only after verify accepts the PIN.
 */
package br.com.aldetra.tv.ui.components

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.text.input.PasswordVisualTransformation

import br.com.aldetra.tv.core.PinManager

/**
 * Runs onAuthorized at once when no PIN is set or sessionAuthorized is true; otherwise it opens a
 * PIN dialog, and a correct PIN closes it before authorizing.
 */
@Composable
fun ParentalActionButton(
    label: String,
    pinManager: PinManager,
    onAuthorized: () -> Unit,
    enabled: Boolean = true,
    sessionAuthorized: Boolean = false,
    onSessionAuthorized: (() -> Unit)? = null,
) {
    var showPinDialog by remember { mutableStateOf(false) }
    var pin by remember { mutableStateOf("") }
    var pinError by remember { mutableStateOf(false) }
    val pinFocus = remember { FocusRequester() }
    val confirmFocus = remember { FocusRequester() }

    FocusButton(
        label = label,
        enabled = enabled,
        onClick = {
            if (pinManager.hasPin() && !sessionAuthorized) {
                // The state is remembered across openings, so it is cleared here so that a
                // reopened dialog does not show the previous attempt or error.
                pin = ""
                pinError = false
                showPinDialog = true
            } else {
                onAuthorized()
            }
        },
    )

    if (showPinDialog) {
        // The key is always true inside this branch, so the effect starts once per opening;
        // closing the dialog removes it, and reopening starts it again.
        androidx.compose.runtime.LaunchedEffect(showPinDialog) {
            // wait one frame so the dialog's text field is attached before requesting focus
            withFrameNanos { }
            // runCatching keeps a failed focus request from throwing if the field is still not
            // attached.
            runCatching { pinFocus.requestFocus() }
        }
        AlertDialog(
            onDismissRequest = { showPinDialog = false },
            confirmButton = {
                FocusButton(
                    label = "Confirmar",
                    onClick = {
                        if (pinManager.verify(pin)) {
                            showPinDialog = false
                            // The session flag is reported before onAuthorized runs, so the action
                            // already sees the session as authorized.
                            onSessionAuthorized?.invoke()
                            onAuthorized()
                        } else {
                            // The error label stays until the next edit, because onValueChange
                            // clears pinError.
                            pinError = true
                        }
                    },
                    enabled = pin.length >= 4,
                    modifier = Modifier
                        .focusRequester(confirmFocus)
                        .focusProperties { up = pinFocus },
                )
            },
            dismissButton = {
                FocusButton(label = "Cancelar", onClick = { showPinDialog = false })
            },
            title = {},
            text = {
                Column {
                    Text("Digite o PIN para autorizar esta alteração.")
                    // Input keeps only digits, capped at 8, so typing "12a345" stores "12345";
                    // Confirm is enabled only once at least 4 digits are present.
                    TvTextField(
                        value = pin,
                        onValueChange = {
                            pin = it.filter(Char::isDigit).take(8)
                            pinError = false
                        },
                        label = if (pinError) "PIN incorreto" else "PIN",
                        visualTransformation = PasswordVisualTransformation(),
                        modifier = Modifier.fillMaxWidth(),
                        focusRequester = pinFocus,
                        moveDown = confirmFocus,
                    )
                }
            },
        )
    }
}

/**
 * The same PIN check as a dialog the caller shows and hides through visible; on success it only
 * calls onAuthorized, so hiding it is the caller's job.
 */
@Composable
fun ParentalGateDialog(
    visible: Boolean,
    pinManager: PinManager,
    title: String = "Conteúdo protegido",
    message: String = "Digite o PIN para continuar.",
    onDismiss: () -> Unit,
    onAuthorized: () -> Unit,
) {
    // Because of this return, the remember calls below are skipped while the dialog is hidden, so
    // its state is dropped and then created fresh when it is shown again.
    if (!visible) return

    var pin by remember { mutableStateOf("") }
    var pinError by remember { mutableStateOf(false) }
    val pinFocus = remember { FocusRequester() }
    val confirmFocus = remember { FocusRequester() }

    // The key is always true at this point, so the reset and focus request run once each time the
    // dialog becomes visible.
    androidx.compose.runtime.LaunchedEffect(visible) {
        pin = ""
        pinError = false
        // wait one frame so the text field is attached before requesting focus
        withFrameNanos { }
        runCatching { pinFocus.requestFocus() }
    }

    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            FocusButton(
                label = "Confirmar",
                onClick = {
                    if (pinManager.verify(pin)) {
                        // The dialog's visibility does not change here, and it stays open until
                        // the caller sets visible to false.
                        onAuthorized()
                    } else {
                        pinError = true
                    }
                },
                enabled = pin.length >= 4,
                modifier = Modifier
                    .focusRequester(confirmFocus)
                    .focusProperties { up = pinFocus },
            )
        },
        dismissButton = {
            FocusButton(label = "Cancelar", onClick = onDismiss)
        },
        title = { Text(title) },
        text = {
            Column {
                Text(message)
                TvTextField(
                    value = pin,
                    onValueChange = {
                        pin = it.filter(Char::isDigit).take(8)
                        pinError = false
                    },
                    label = if (pinError) "PIN incorreto" else "PIN",
                    visualTransformation = PasswordVisualTransformation(),
                    modifier = Modifier.fillMaxWidth(),
                    focusRequester = pinFocus,
                    moveDown = confirmFocus,
                )
            }
        },
    )
}

package br.com.aldetra.tv.ui.screens

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import br.com.aldetra.tv.core.PinManager
import br.com.aldetra.tv.ui.AppViewModel
import br.com.aldetra.tv.ui.components.FocusButton
import br.com.aldetra.tv.ui.components.ParentalActionButton
import br.com.aldetra.tv.ui.components.TvTextField
import br.com.aldetra.tv.ui.theme.AppColors

/* ------------------------------------------------------------------ */
/* Conteúdo protegido por PIN                                         */
/* ------------------------------------------------------------------ */

@Composable
private fun LazyItemScope.pinItem(model: AppViewModel, hasPin: State<Boolean>, unlocked: Boolean) {
    SettingsPanel("Exibição de conteúdo protegido") {
        adultPanelContent(model, hasPin, unlocked)
    }
}

@Composable
private fun ColumnScope.pinFields(
    hasPin: MutableState<Boolean>, pinText: MutableState<String>, confirmText: MutableState<String>,
    manager: PinManager, context: Context, model: AppViewModel
) {
    // Both the status text and its colour follow hasPin.
    Text(
        if (hasPin.value) "PIN configurado" else "Nenhum PIN configurado",
        style = MaterialTheme.typography.titleMedium,
        color = if (hasPin.value) AppColors.success else AppColors.warning
    )
    Text(
        text = "Em instalações novas, o PIN inicial é 1234. Recomendamos alterá-lo.",
        color = AppColors.textSecondary,
        style = MaterialTheme.typography.bodySmall
    )
    Spacer(Modifier.height(8.dp))
    Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
        // Keep only digits, at most 8 of them
        TvTextField(
            pinText.value,
            { pinText.value = it.filter(Char::isDigit).take(8) },
            if (hasPin.value) "Novo PIN" else "PIN",
            Modifier.weight(1f),
            visualTransformation = PasswordVisualTransformation()
        )
        // The confirmation field uses the same digit filter and 8-digit cap as the PIN field, so
        // both hold comparable digit-only strings.
        TvTextField(
            confirmText.value,
            { confirmText.value = it.filter(Char::isDigit).take(8) },
            "Confirmar PIN",
            Modifier.weight(1f),
            visualTransformation = PasswordVisualTransformation()
        )
    }
    Spacer(Modifier.height(10.dp))
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
        // The input filter already caps each field at 8 digits, so in practice this only enforces
        // the 4-digit minimum on both fields. Whether the two values match is not checked here.
        val pinOk = pinText.value.length in 4..8 && confirmText.value.length in 4..8
        if (hasPin.value) {
            ParentalActionButton("Alterar PIN", manager, {
                saveNewPin(context, pinText, confirmText, manager, model, hasPin)
            }, enabled = pinOk)
            // This action is not gated by pinOk, so a PIN can be removed while the text fields are
            // empty or partly filled.
            ParentalActionButton("Remover PIN", manager, {
                manager.clear()
                hasPin.value = false
                pinText.value = ""
                confirmText.value = ""
                // Session unlocks are cleared as well, so nothing unlocked under the removed PIN
                // stays open.
                model.clearParentalSessionUnlocks()
                Toast.makeText(
                    context,
                    "PIN removido; os bloqueios ficam inativos até definir outro PIN",
                    Toast.LENGTH_LONG
                ).show()
            })
        } else {
            // Without a PIN, the same saveNewPin path runs from an ordinary FocusButton rather
            // than a ParentalActionButton.
            FocusButton("Definir PIN", { saveNewPin(context, pinText, confirmText, manager, model, hasPin) }, enabled = pinOk)
        }
    }
}

package br.com.aldetra.tv.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController
import br.com.aldetra.tv.database.ServerProfileEntity
import br.com.aldetra.tv.database.UserProfileEntity
import br.com.aldetra.tv.licensing.LicenseCode
import br.com.aldetra.tv.licensing.LicenseSnapshot
import br.com.aldetra.tv.repository.TechnicalSettings
import br.com.aldetra.tv.ui.AppViewModel
import br.com.aldetra.tv.ui.Routes
import br.com.aldetra.tv.ui.components.FocusButton
import br.com.aldetra.tv.ui.components.TvSettingToggle
import br.com.aldetra.tv.ui.theme.AppColors

// Settings sections: action buttons, current profile, licensing and update notices.
@Composable
fun ColumnScope.settingsActionButtons(controller: NavHostController, state: State<ServerProfileEntity?>) {
    FocusButton("Servidores") { controller.navigate("servers") }
    val server = state.value
    if (server != null) {
        // The sync route needs a server id, so this button exists only while a server is selected;
        // it appears or disappears as state changes.
        FocusButton("Sincronizar agora") { controller.navigate(Routes.sync(server.id)) }
    }
    FocusButton("Perfis") { controller.navigate("profiles") }
}

fun LazyListScope.profileItem(state: State<UserProfileEntity?>) {
    item {
        SettingsPanel("Perfil atual") {
            val profile = state.value
            // With no profile yet, the default label is shown instead of an empty name.
            Text(profile?.name ?: "Perfil padrão", color = AppColors.textPrimary, style = MaterialTheme.typography.titleMedium)
            Text("Favoritos, histórico e continuar assistindo são separados por perfil.", color = AppColors.textSecondary)
        }
    }
}

fun LazyListScope.licenseItem(model: AppViewModel, state: State<LicenseSnapshot>) {
    item {
        SettingsPanel("Licenciamento do AldeTra") {
            val license = state.value
            Text(
                when (license.code) {
                    LicenseCode.TRIAL -> "Teste gratuito"
                    LicenseCode.ACTIVE -> "Licença ativa"
                    else -> license.code.name
                },
                color = AppColors.primary,
                style = MaterialTheme.typography.titleLarge,
            )
            // Each optional field below gets its own spacer and label only when present, so a null
            // field leaves no gap.
            val activationCode = state.value.activationCode
            if (activationCode != null) {
                Spacer(Modifier.height(8.dp))
                Text("Código do aparelho", color = AppColors.textSecondary)
                Text(activationCode, color = AppColors.textPrimary, style = MaterialTheme.typography.headlineSmall)
            }
            val expiresAtEpochMs = state.value.expiresAtEpochMs
            if (expiresAtEpochMs != null) {
                Spacer(Modifier.height(8.dp))
                Text("Validade: ${licenseDate(expiresAtEpochMs)}", color = AppColors.textSecondary)
            }
            // This warning is shown only when the snapshot came from the cache, alongside whatever
            // status is displayed above.
            if (state.value.fromCache) {
                Spacer(Modifier.height(6.dp))
                Text("Usando validação assinada em cache (grace period).", color = AppColors.warning)
            }
            Spacer(Modifier.height(12.dp))
            FocusButton("Verificar licença agora") {
                // The click updates nothing here directly; the panel changes only when the
                // observed license state changes.
                model.container.licensing.refreshNow()
            }
            Spacer(Modifier.height(8.dp))
            Text("A licença do aplicativo é independente das credenciais e do servidor Xtream.", color = AppColors.textSecondary)
        }
    }
}

fun LazyListScope.optionalUpdatesItem(model: AppViewModel, state: State<TechnicalSettings>) {
    item {
        SettingsPanel("Avisos de atualização") {
            // The whole settings object is rewritten from the current value with one field
            // changed, so every other setting keeps its present value.
            TvSettingToggle(
                "Mostrar atualizações opcionais automaticamente",
                "Quando desativado, o aviso sobreposto não abre sozinho. Atualizações obrigatórias continuam aparecendo e as opcionais podem ser consultadas aqui em Verificar agora.",
                state.value.showOptionalUpdatesAutomatically,
            ) { enabled -> model.updateSettings(state.value.copy(showOptionalUpdatesAutomatically = enabled)) }
        }
    }
}

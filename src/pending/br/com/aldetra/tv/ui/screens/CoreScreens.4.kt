package br.com.aldetra.tv.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.foundation.layout.Spacer
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController
import br.com.aldetra.tv.database.ServerProfileEntity
import br.com.aldetra.tv.ui.AppViewModel
import br.com.aldetra.tv.ui.components.FocusButton
import br.com.aldetra.tv.ui.theme.AppColors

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
        // Breakpoints are below 700dp → 20dp, 700 to 1099dp → 36dp, and 1100dp and up → 56dp.
        boxScope.maxWidth < 700.dp -> 20.dp
        boxScope.maxWidth < 1100.dp -> 36.dp
        else -> 56.dp
    }
    // The same 700dp breakpoint as the padding also shrinks the form's inner padding.
    val compactForm = boxScope.maxWidth < 700.dp
    // From 1200dp the form takes 58% of the padded width, then the 760dp cap applies. For example,
    // at 1300dp: 1300 - 2*56 = 1188, and 1188 * 0.58 ≈ 689dp, under the cap.
    val formWidthFraction = if (boxScope.maxWidth >= 1200.dp) 0.58f else 1f
    Column(
        modifier = Modifier.fillMaxWidth().padding(horizontal = horizontalPadding, vertical = 28.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // The header and profile row stop growing at 1080dp while the outer column still centers
        // them.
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
            // The profile row and the add/close toggle exist only when at least one profile is
            // saved. With none, the form shows only if formVisible is already true.
            if (profiles.value.isNotEmpty()) {
                Spacer(Modifier.height(22.dp))
                LazyRow(horizontalArrangement = Arrangement.spacedBy(16.dp)) {
                    // Keys tie each button and its focus to the profile id, so ids must be unique;
                    // a duplicate key makes LazyRow throw.
                    items(profiles.value, key = { profile -> profile.id }) { profile ->
                        FocusButton(
                            text = if (profile.isActive) "ATIVO - ${profile.name}" else profile.name,
                            onClick = {
                                selectedProfile.value = profile
                                model.activateProfile(profile)
                                navController.navigate("status") { launchSingleTop = true }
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
        if (formVisible.value) {
            // With no profiles the form sits right under the subtitle and gets the larger gap.
            // Otherwise it follows the toggle button.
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
                    // Focus moves name → URL → user → password → submit. Each field names the next
                    // one, so reordering fields means rewiring these requesters.
                    ServerField(
                        label = "Nome amigável",
                        value = nameDraft.value,
                        onValueChange = { nameDraft.value = it },
                        modifier = Modifier,
                        focusRequester = nameFocus,
                        nextFocus = urlFocus,
                        compact = compactForm
                    )
                    ServerField(
                        label = "Servidor / URL",
                        value = urlDraft.value,
                        onValueChange = { urlDraft.value = it },
                        modifier = Modifier,
                        focusRequester = urlFocus,
                        nextFocus = usernameFocus,
                        compact = compactForm
                    )
                    ServerField(
                        label = "Usuário",
                        value = usernameDraft.value,
                        onValueChange = { usernameDraft.value = it },
                        modifier = Modifier,
                        focusRequester = usernameFocus,
                        nextFocus = passwordFocus,
                        compact = compactForm
                    )
                    // Masked input with a password keyboard type; the draft itself still holds
                    // plain text.
                    ServerField(
                        label = "Senha",
                        value = passwordDraft.value,
                        onValueChange = { passwordDraft.value = it },
                        modifier = Modifier,
                        focusRequester = passwordFocus,
                        nextFocus = submitFocus,
                        compact = compactForm,
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
                        visualTransformation = PasswordVisualTransformation()
                    )
                    // A null message hides the line entirely. It shows only while the form is
                    // open.
                    statusMessage.value?.let { message ->
                        Text(text = message, color = AppColors.textSecondary)
                    }
                    Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(14.dp), verticalAlignment = Alignment.CenterVertically) {
                        // The name falls back to "IPTV" plus the next count, so with 2 saved
                        // profiles a blank name becomes "IPTV 3". All four drafts are read into
                        // addServer before they are cleared, so the reset only wipes the form, not
                        // the submitted values. launchSingleTop keeps repeated presses from
                        // stacking several "status" entries.
                        FocusButton(
                            text = "Salvar e conectar",
                            onClick = {
                                model.addServer(
                                    name = nameDraft.value.ifBlank { "IPTV ${profiles.value.size + 1}" },
                                    url = urlDraft.value,
                                    username = usernameDraft.value,
                                    password = passwordDraft.value,
                                    setActive = true
                                )
                                nameDraft.value = ""
                                urlDraft.value = ""
                                usernameDraft.value = ""
                                passwordDraft.value = ""
                                formVisible.value = false
                                navController.navigate("status") { launchSingleTop = true }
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

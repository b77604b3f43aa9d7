package br.com.aldetra.tv.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import br.com.aldetra.tv.database.CanonicalChannelEntity
import br.com.aldetra.tv.database.CustomCategoryEntity
import br.com.aldetra.tv.database.RawLiveCategoryEntity
import br.com.aldetra.tv.database.SeriesCategoryEntity
import br.com.aldetra.tv.database.VodCategoryEntity
import br.com.aldetra.tv.repository.TechnicalSettings
import br.com.aldetra.tv.ui.AppViewModel
import br.com.aldetra.tv.ui.components.SectionTitle
import br.com.aldetra.tv.ui.components.TvPanel
import br.com.aldetra.tv.ui.components.TvSettingToggle
import br.com.aldetra.tv.ui.components.TvTextField
import br.com.aldetra.tv.ui.theme.AppColors

@Composable
private fun ColumnScope.HiddenContentSection(
    model: AppViewModel,
    settings: State<TechnicalSettings>,
    sessionUnlocked: Boolean
) {
    val s = settings.value
    TvSettingToggle(
        title = "Ocultar conteúdos bloqueados",
        description = "Quando ativado, categorias e itens bloqueados deixam de aparecer nas listas. O bloqueio continua ativo mesmo quando oculto.",
        checked = s.hideBlockedContent,
        onCheckedChange = { model.updateSettings(settings.value.copy(hideBlockedContent = it)) }
    )

    if (sessionUnlocked) {
        Text(
            "Sessão de configuração autorizada: novos bloqueios/desbloqueios não pedirão o PIN novamente até o app ser encerrado ou o PIN ser alterado.",
            color = AppColors.success,
            style = MaterialTheme.typography.bodySmall
        )
    }
}

// Stable item keys for the lazy lists of blockable categories and channels.
private fun categoryKey(cat: CustomCategoryEntity) = "custom:${cat.id}"

/**
 * Each entity kind gets its own prefix, so a server category and a custom category or channel with
 * the same id still get distinct keys in a shared list.
 */
private fun categoryKey(cat: RawLiveCategoryEntity) = "server:${cat.categoryId}"

private fun categoryKey(cat: VodCategoryEntity) = "vodcat:${cat.categoryId}"

private fun categoryKey(cat: SeriesCategoryEntity) = "seriescat:${cat.categoryId}"

private fun channelKey(ch: CanonicalChannelEntity) = "channel:${ch.id}"

@Composable
private fun LazyItemScope.ChannelFilterSection(
    channels: List<CanonicalChannelEntity>,
    blockedChannelFilter: MutableState<String>
) {
    SectionTitle("TV ao vivo — canais individuais")
    // Delegates to the caller's MutableState, so the filter text lives in the caller and is not
    // reset when this item leaves the list.
    var filter by blockedChannelFilter
    TvTextField(
        value = filter,
        onValueChange = { filter = it },
        label = "Filtrar pelo nome do canal",
        placeholder = "Ex.: Adult, Playboy, Canal X",
        modifier = Modifier.fillMaxWidth()
    )
    // Counts the list exactly as passed in. No filtering happens here.
    Text(
        "${channels.size} canais encontrados",
        modifier = Modifier.padding(top = 6.dp),
        color = AppColors.textSecondary
    )
}

@Composable
private fun ParentalBlockRow(
    vm: AppViewModel,
    profileId: String?,
    type: String,
    itemId: String,
    title: String,
    enabled: Boolean,
    sessionAuthorized: Boolean,
    onSessionAuthorized: () -> Unit
) {
    val scope = rememberCoroutineScope()
    // Keyed on profileId, type and itemId so a reused row drops the previous item's state. It
    // shows as unblocked until the lookup below finishes.
    val blocked = remember(profileId, type, itemId) { mutableStateOf(false) }
    LaunchedEffect(profileId, type, itemId) {
        // With no profile, nothing is looked up and the row stays unblocked.
        val active = profileId?.let { vm.container.library.isBlocked(it, type, itemId) } ?: false
        blocked.value = active
    }

    TvPanel(Modifier.fillMaxWidth()) {
        ParentalBlockRowContent(
            model = vm,
            profileId = profileId,
            type = type,
            id = itemId,
            title = title,
            pinConfigured = enabled,
            sessionUnlocked = sessionAuthorized,
            unlockSessionAfterPin = onSessionAuthorized,
            scope = scope,
            blocked = blocked
        )
    }
}

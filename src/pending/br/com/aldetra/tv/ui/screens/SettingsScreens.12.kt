package br.com.aldetra.tv.ui.screens

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController
import br.com.aldetra.tv.core.PinManager
import br.com.aldetra.tv.database.CanonicalChannelEntity
import br.com.aldetra.tv.database.CustomCategoryEntity
import br.com.aldetra.tv.database.RawLiveCategoryEntity
import br.com.aldetra.tv.database.SeriesCategoryEntity
import br.com.aldetra.tv.database.VodCategoryEntity
import br.com.aldetra.tv.ui.AppViewModel

private fun setParentalEnabled(state: MutableState<Boolean>, enabled: Boolean) {
    state.value = enabled
}

private fun isParentalEnabled(state: MutableState<Boolean>): Boolean = state.value

private fun newPinValue(state: MutableState<String>): String = state.value

private fun confirmPinValue(state: MutableState<String>): String = state.value

private fun currentPinValue(state: MutableState<String>): String = state.value

private fun saveNewPin(
    context: Context,
    newPin: MutableState<String>,
    confirmPin: MutableState<String>,
    pinManager: PinManager,
    viewModel: AppViewModel,
    parentalEnabled: MutableState<Boolean>,
) {
    val pin = newPinValue(newPin)
    if (pin.length !in 4..8 || pin.any { !it.isDigit() } || pin != confirmPinValue(confirmPin)) {
        Toast.makeText(context, "Os PINs devem ser iguais e ter de 4 a 8 dígitos", Toast.LENGTH_LONG).show()
        return
    }
    runCatching { pinManager.setPin(pin) }
        .onSuccess {
            setNewPinValue(newPin, "")
            setConfirmPinValue(confirmPin, "")
            setParentalEnabled(parentalEnabled, true)
            viewModel.clearParentalSessionUnlocks()
            Toast.makeText(context, "PIN parental salvo", Toast.LENGTH_SHORT).show()
        }
        .onFailure { error ->
            Toast.makeText(
                context,
                "Não foi possível salvar o PIN neste dispositivo: ${error.message ?: "erro de segurança"}",
                Toast.LENGTH_LONG,
            ).show()
        }
}

private fun navigateBackAction(navController: NavHostController) {
    navController.popBackStack()
}

private fun LazyListScope.adultContentItems(
    customCategoriesState: State<List<CustomCategoryEntity>>,
    rawLiveCategoriesState: State<List<RawLiveCategoryEntity>>,
    vodCategories: List<VodCategoryEntity>,
    seriesCategories: List<SeriesCategoryEntity>,
    channels: List<CanonicalChannelEntity>,
    channelNames: Map<String, String>,
    parentalEnabled: MutableState<Boolean>,
    newPin: MutableState<String>,
    confirmPin: MutableState<String>,
    pinManager: PinManager,
    context: Context,
    viewModel: AppViewModel,
    parentalLockStatus: State<*>,
    parentalBusy: Boolean,
    channelState: MutableState<String>,
) {
    item {
        SettingsPanel("PIN parental") {
            OutlinedTextField(value = newPinValue(newPin), onValueChange = { value -> setNewPinValue(newPin, value) }, label = { Text("Novo PIN") }, modifier = Modifier.padding(top = 8.dp))
            OutlinedTextField(value = confirmPinValue(confirmPin), onValueChange = { value -> setConfirmPinValue(confirmPin, value) }, label = { Text("Confirmar PIN") }, modifier = Modifier.padding(top = 2.dp))
            Button(onClick = { saveNewPin(context, newPin, confirmPin, pinManager, viewModel, parentalEnabled) }, modifier = Modifier.padding(top = 10.dp)) { Text("Salvar PIN") }
        }
    }
    item { parentalSettingsItem(viewModel, parentalLockStatus, parentalBusy, this) }
    item {
        ParentalInfoPanel(
            title = "Categorias",
            body = "Marque as categorias que devem ficar atrás do PIN parental.",
        )
    }
    // Shown only while no parental PIN is active
    if (!isParentalEnabled(parentalEnabled)) item {
        ParentalInfoPanel(
            title = "PIN não configurado",
            body = "Defina um PIN parental para que o conteúdo +18 fique bloqueado.",
        )
    }
    val customCategories = customCategoriesOf(customCategoriesState)
    items(customCategories.size, key = { index -> customCategoryKey(customCategories[index]) }) { index ->
        val category = customCategories[index]
        SettingsPanel("Categoria: ${category.name}") {
            Text(if (category.adult) "Marcada como +18 / atrás do PIN parental." else "Categoria visível normalmente.", color = OnSurface)
            Button(
                onClick = { setCustomCategoryAdult(category, viewModel, !category.adult) },
                modifier = Modifier.padding(top = 8.dp),
            ) { Text("Tornar visível") }
        }
    }
    val rawLiveCategories = rawLiveCategoriesOf(rawLiveCategoriesState)
    items(rawLiveCategories.size, key = { index -> rawLiveCategoryKey(rawLiveCategories[index]) }) { index ->
        val category = rawLiveCategories[index]
        SettingsPanel("Categoria ao vivo: ${category.categoryName}") {
            Text(if (category.adult) "Marcada como +18 / atrás do PIN parental." else "Categoria visível normalmente.", color = OnSurface)
            Button(
                onClick = { setRawLiveCategoryAdult(category, viewModel, !category.adult) },
                modifier = Modifier.padding(top = 8.dp),
            ) { Text("Tornar visível") }
        }
    }
    item {
        ParentalInfoPanel(
            title = "Conteúdo +18",
            body = "Ao marcar uma categoria, ela some da navegação principal e os itens passam a ficar atrás do PIN parental. As mesmas configurações continuam disponíveis em TV ao Vivo, Filmes, Séries e Favoritos.",
        )
    }
    items(vodCategories.size, key = { index -> vodCategoryKey(vodCategories[index]) }) { index ->
        val category = vodCategories[index]
        SettingsPanel("${category.name}") {
            Text(if (category.adult) "Marcada como +18 / atrás do PIN parental." else "Categoria visível normalmente.", color = OnSurface)
            Button(
                onClick = { setVodCategoryAdult(category, viewModel, !category.adult) },
                modifier = Modifier.padding(top = 8.dp),
            ) { Text("Tornar visível") }
        }
    }
    item {
        ParentalInfoPanel(
            title = "Séries",
            body = "Ao marcar uma categoria, ela some da navegação principal e a série fica atrás do PIN parental. Você pode alternar pelo PIN ou pelo desbloqueio de sessão.",
        )
    }
    items(seriesCategories.size, key = { index -> seriesCategoryKey(seriesCategories[index]) }) { index ->
        val category = seriesCategories[index]
        SettingsPanel("${category.name}") {
            Text(if (category.adult) "Marcada como +18 / atrás do PIN parental." else "Categoria visível normalmente.", color = OnSurface)
            Button(
                onClick = { setSeriesCategoryAdult(category, viewModel, !category.adult) },
                modifier = Modifier.padding(top = 8.dp),
            ) { Text("Tornar visível") }
        }
    }
    item { channelSectionItem(channels, channelState, this) }
    items(channels.size, key = { index -> canonicalChannelKey(channels[index]) }) { index ->
        val channel = channels[index]
        SettingsPanel("${channel.name}") {
            Text("id global ${channel.canonicalChannelId}. Fontes preferenciais: ${channelNames[channel.canonicalChannelId] ?: "automática"}", color = OnSurface)
            Button(
                onClick = { setChannelAdult(channel, viewModel, !channel.adult) },
                modifier = Modifier.padding(top = 8.dp),
            ) { Text("Tornar visível") }
        }
    }
}

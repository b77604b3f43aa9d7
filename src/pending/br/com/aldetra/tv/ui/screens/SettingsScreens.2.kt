package br.com.aldetra.tv.ui.screens

import android.content.Context
import android.net.Uri
import androidx.activity.compose.BackHandler
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController
import br.com.aldetra.tv.database.ChannelEntity
import br.com.aldetra.tv.database.GroupEntity
import br.com.aldetra.tv.database.ServerProfileEntity
import br.com.aldetra.tv.ui.AppViewModel
import br.com.aldetra.tv.ui.components.TvPageHeader
import br.com.aldetra.tv.ui.components.TvPanel
import kotlinx.coroutines.CoroutineScope

@Composable
fun BoxWithConstraintsScope.SettingsScreenBody(
    paneOpenState: MutableState<Boolean>,
    controller: NavHostController,
    profileState: State<ServerProfileEntity?>,
    paneState: MutableState<SettingsPane>,
    contentTabState: State<Int>,
    hiddenChannelsState: State<List<ChannelEntity>>,
    model: AppViewModel,
    hiddenGroupsState: State<List<GroupEntity>>,
    profilesState: State<List<ServerProfileEntity>>,
    scope: CoroutineScope,
    catalogSnapshotPicker: ManagedActivityResultLauncher<Array<String>, Uri?>,
    restoreSnapshotPicker: ManagedActivityResultLauncher<Array<String>, Uri?>,
    context: Context,
    aiSettingsState: MutableState<LocalAiSettings>
) {
    // Below 840 dp the screen switches to one column: the pane list first, then the chosen pane in
    // place of the list. At 840 dp and wider both are shown side by side.
    val compact = maxWidth < 840.dp
    var paneOpen by paneOpenState
    // Back is taken over only while a pane is open in compact mode, so it returns to the pane
    // list. In every other case Back keeps its normal handling.
    BackHandler(enabled = compact && paneOpen) { paneOpen = false }

    Column(modifier = Modifier.fillMaxSize(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        MainNav(controller = controller, selected = "settings")

        // Narrow layouts show only the pane list until a pane is opened.
        if (compact && !paneOpen) {
            LazyColumn(
                modifier = Modifier.fillMaxSize().padding(horizontal = 16.dp, vertical = 12.dp),
                contentPadding = PaddingValues(bottom = 28.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                item {
                    // With no profile the header has no subtitle. A profile with a null status
                    // shows "status desconhecido".
                    TvPageHeader("Configurações", profileState.value?.let { "${it.name} · ${it.status ?: "status desconhecido"}" })
                    Spacer(Modifier.height(8.dp))
                }
                // Keying by the enum name keeps each row's identity stable across recompositions.
                items(SettingsPane.entries, key = { it.name }) { item ->
                    SettingsPaneItem(
                        pane = item,
                        selected = paneState.value == item,
                        onSelect = {
                            paneState.value = item
                            paneOpen = true
                        }
                    )
                }
            }
        } else {
            // This branch covers both the wide layout and a compact screen with a pane open.
            // Compact gets tighter padding.
            Row(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(horizontal = if (compact) 14.dp else 20.dp, vertical = if (compact) 12.dp else 18.dp),
                horizontalArrangement = Arrangement.spacedBy(14.dp),
                verticalAlignment = Alignment.Top
            ) {
                // The sidebar exists only in the wide layout. Selecting there leaves paneOpen
                // untouched because the content column is always visible beside it.
                if (!compact) {
                    TvPanel(modifier = Modifier.width(246.dp).fillMaxHeight()) {
                        TvPageHeader("Configurações", profileState.value?.let { "${it.name} · ${it.status ?: "status desconhecido"}" })
                        Spacer(Modifier.height(14.dp))
                        LazyColumn(
                            modifier = Modifier.fillMaxWidth().weight(1f),
                            contentPadding = PaddingValues(bottom = 18.dp),
                            verticalArrangement = Arrangement.spacedBy(6.dp)
                        ) {
                            items(SettingsPane.entries, key = { it.name }) { item ->
                                SettingsPaneItem(
                                    pane = item,
                                    selected = paneState.value == item,
                                    onSelect = { paneState.value = item }
                                )
                            }
                        }
                    }
                }

                // Takes the width left after the 246 dp sidebar and the 14 dp gap. In compact mode
                // it fills the whole row.
                LazyColumn(
                    modifier = Modifier.weight(1f).fillMaxHeight(),
                    contentPadding = PaddingValues(bottom = 36.dp),
                    verticalArrangement = Arrangement.spacedBy(14.dp)
                ) {
                    actionItems(compact, paneOpenState, paneState, controller, profileState, contentTabState, model, hiddenChannelsState, hiddenGroupsState, profilesState, scope, catalogSnapshotPicker, restoreSnapshotPicker, aiSettingsState, context)
                }
            }
        }
    }
}

/*
 * Turns the channel editor's Compose fields into a stored channel customization. Each field is
 * read once when the suspending callback runs and copied into the existing record through
 * customizeChannel's update lambda, and then the editor screen is popped.
 */
package br.com.aldetra.tv.ui.screens

import androidx.compose.runtime.MutableState
import androidx.navigation.NavHostController

import br.com.aldetra.tv.database.CanonicalChannelEntity
import br.com.aldetra.tv.ui.AppViewModel

import kotlinx.coroutines.CoroutineScope

/** Saves the edited channel customization, then leaves the editor. */
internal class ChannelEditorSaveAction(
    private val vm: AppViewModel,
    private val playlistId: String,
    private val c: CanonicalChannelEntity,
    private val nav: NavHostController,
    private val hidden: MutableState<Boolean>,
    private val region: MutableState<String>,
    private val quality: MutableState<String>,
    private val codec: MutableState<String>,
    private val epg: MutableState<String>,
    private val name: MutableState<String>,
    private val number: MutableState<String>
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        vm.container.library.customizeChannel(playlistId, c.id) {
            // A blank name, region or EPG id becomes null, and a number that isn't an integer
            // (such as "12a" or "") becomes null. Quality and codec are kept as they are, even
            // when empty.
            it.copy(
                customName = name.value.ifBlank { null },
                customNumber = number.value.toIntOrNull(),
                hidden = hidden.value,
                regionOverride = region.value.ifBlank { null },
                qualityOverride = quality.value,
                codecOverride = codec.value,
                epgChannelIdOverride = epg.value.ifBlank { null }
            )
        }
        // This runs only after customizeChannel returns, so if that call throws, the editor stays
        // open.
        nav.popBackStack()
    }
}

/*
 * Renders one channel of a lazy list as a parental-block row. It picks the channel by index and
 * takes its shown name from the matching customization. Each call reads the current profile and
 * PIN-configured state, so a change in either recomposes the row with the new values.
 */
package br.com.aldetra.tv.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import br.com.aldetra.tv.database.CanonicalChannelEntity
import br.com.aldetra.tv.database.ChannelCustomizationEntity
import br.com.aldetra.tv.database.UserProfileEntity
import br.com.aldetra.tv.ui.AppViewModel

internal class AdultContentChannelItem(
    private val items: List<CanonicalChannelEntity>,
    private val customById: Map<String, ChannelCustomizationEntity>,
    private val vm: AppViewModel,
    private val parentalAdminAuthorized: Boolean,
    private val parentalAdminSessionKey: String,
    private val profile: State<UserProfileEntity?>,
    private val pinConfigured: MutableState<Boolean>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, targetIndex: Int) {
        val channel = items[targetIndex]
        val custom = customById[channel.id]
        // A channel with no customization, or with a null custom name, falls back to its display
        // name.
        val name = custom?.customName ?: channel.displayName
        val parentalAdminAction = remember(vm, parentalAdminSessionKey) { ChannelParentalUnlock(vm, parentalAdminSessionKey) }
        ParentalBlockRow(vm, profile.value?.id, "LIVE", channel.id, name, pinConfigured.value, parentalAdminAuthorized, parentalAdminAction)
    }
}

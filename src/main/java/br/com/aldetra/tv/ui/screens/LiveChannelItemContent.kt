/*
 * Renders one row of the live channel list for a given index. It looks up the channel and its
 * customization by channel id, picks the name, logo and number to show, and hands them to
 * LiveChannelListRow with four callback objects. Each callback is built inside remember and keyed
 * on the values it captures, so recompositions reuse the same instance until one of those keys
 * changes. The MutableState holders are passed to the actions themselves rather than their current
 * values. Only the row whose channel id equals returnChannelId receives listFocusRequester.
 */
package br.com.aldetra.tv.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.focus.FocusRequester
import androidx.navigation.NavHostController

import br.com.aldetra.tv.database.CanonicalChannelEntity
import br.com.aldetra.tv.database.ChannelCustomizationEntity
import br.com.aldetra.tv.ui.AppViewModel

import kotlinx.coroutines.CoroutineScope

/**
 * The per-row body for [LiveScreen]'s channel list.
 *
 * Shows each channel through [LiveChannelListRow], applying the user's
 * customizations (name, logo, number) when present.
 */
internal class LiveChannelItemContent(
    private val items: List<CanonicalChannelEntity>,
    private val customById: Map<String, ChannelCustomizationEntity>,
    private val vm: AppViewModel,
    private val returnChannelId: String?,
    private val listFocusRequester: FocusRequester,
    private val coroutineScope: CoroutineScope,
    private val categoryListState: LazyListState,
    private val categoryFocusIndex: Int,
    private val nav: NavHostController,
    private val categoryState: MutableState<String>,
    private val focusedChannelIdState: MutableState<String?>,
    private val listFocusedState: MutableState<Boolean>,
    private val pendingListFocusState: MutableState<Boolean>,
    private val showCategoriesState: MutableState<Boolean>,
    private val categoryFocusRequester: FocusRequester,
) {
    /**
     * Called by the lazy list once per visible index. The index must lie within items, or
     * items[index] throws IndexOutOfBoundsException.
     */
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val channel = items[index]
        // This is null when the channel has no customization, and each field below then falls back
        // to the channel's own value.
        val custom = customById[channel.id]
        // A custom number, when set, replaces the channel's own number.
        val num = when {
            // Every branch resolves the number the same way. For example, a custom number of 5 on
            // channel 12 shows 5, while a customization with no number, or none at all, shows 12.
            categoryState.value.endsWith(":my-tv") ->
                custom?.customNumber ?: channel.channelNumber
            custom != null -> custom.customNumber ?: channel.channelNumber
            else -> channel.channelNumber
        }
        // Name and logo fall back one field at a time, so a customization that sets only a name
        // still shows the channel's own logo.
        LiveChannelListRow(
            vm = vm,
            channel = channel,
            name = custom?.customName ?: channel.displayName,
            logoUrl = custom?.customLogoUrl ?: channel.logoUrl,
            number = num,
            focusRequester = if (channel.id == returnChannelId) listFocusRequester else null,
            onFocusIn = remember(channel) {
                // This is rebuilt only when the channel changes. The state holders are passed
                // along, so later writes through them reach the screen.
                ChannelFocusAction(
                    channel,
                    focusedChannelIdState,
                    listFocusedState,
                )
            },
            onArrowLeft = remember(coroutineScope, categoryListState, categoryFocusIndex) {
                // A new categoryFocusIndex builds a new action, so the arrow always targets the
                // current category position.
                OpenCategoriesAndFocusAction(
                    coroutineScope,
                    listFocusedState,
                    pendingListFocusState,
                    showCategoriesState,
                    categoryListState,
                    categoryFocusIndex,
                    categoryFocusRequester,
                )
            },
            onTap = remember(nav, channel) {
                // The action gets the categoryState holder rather than its value, so it can read
                // the category that is current when the row is tapped.
                NavigateToPlayerAction(
                    nav,
                    channel,
                    categoryState,
                )
            },
            onLongClick = remember(nav, channel) {
                OpenChannelEditorAction(
                    nav,
                    channel,
                )
            },
        )
    }
}

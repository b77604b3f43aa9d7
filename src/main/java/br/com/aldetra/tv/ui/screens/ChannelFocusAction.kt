/*
 * Callback object that, when invoked, records this channel's id as the focused channel and marks
 * the channel list as focused.
 */
package br.com.aldetra.tv.ui.screens

import androidx.compose.runtime.MutableState

import br.com.aldetra.tv.database.CanonicalChannelEntity

internal class ChannelFocusAction(
    private val c: CanonicalChannelEntity,
    private val focusedChannelId: MutableState<String?>,
    private val listFocused: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        focusedChannelId.value = c.id
        listFocused.value = true
    }
}

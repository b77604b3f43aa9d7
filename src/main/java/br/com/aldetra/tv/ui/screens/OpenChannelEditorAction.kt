/*
 * Navigation callback that opens the channel editor route, passing only the captured channel's id
 * to Routes.channelEditor.
 */
package br.com.aldetra.tv.ui.screens

import androidx.navigation.NavHostController

import br.com.aldetra.tv.database.CanonicalChannelEntity
import br.com.aldetra.tv.ui.Routes

internal class OpenChannelEditorAction(
    private val nav: NavHostController,
    private val channel: CanonicalChannelEntity
) : () -> Unit {
    override fun invoke() {
        nav.navigate(Routes.channelEditor(channel.id))
    }
}

/*
 * Callback that, when invoked, navigates the captured controller to the route Routes.channelEditor
 * returns for the captured channel's id.
 */
package br.com.aldetra.tv.ui.screens

import androidx.navigation.NavHostController

import br.com.aldetra.tv.database.CanonicalChannelEntity
import br.com.aldetra.tv.ui.Routes

internal class ChannelEditorNavigation(
    private val nav: NavHostController,
    private val channel: CanonicalChannelEntity,
) : () -> Unit {
    override fun invoke() {
        nav.navigate(Routes.channelEditor(channel.id))
    }
}

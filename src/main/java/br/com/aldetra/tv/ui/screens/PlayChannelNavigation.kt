/*
 * Callback that opens the player for a captured channel, passing a per-profile source only when
 * the channel's mapping source is "MY_TV_VIRTUAL".
 */
package br.com.aldetra.tv.ui.screens

import androidx.compose.runtime.State
import androidx.navigation.NavHostController

import br.com.aldetra.tv.database.CanonicalChannelEntity
import br.com.aldetra.tv.database.UserProfileEntity
import br.com.aldetra.tv.ui.Routes

internal class PlayChannelNavigation(
    private val nav: NavHostController,
    private val channel: CanonicalChannelEntity,
    private val profile: State<UserProfileEntity?>,
) : () -> Unit {
    override fun invoke() {
        // The profile is read when the callback runs; with no profile it stays null, while profile
        // id 7 gives "custom:7:my-tv".
        val myTvSource = profile.value?.id?.let { "custom:$it:my-tv" }
        nav.navigate(
            Routes.player(
                channel.id,
                if (channel.mappingSource == "MY_TV_VIRTUAL") {
                    myTvSource
                } else {
                    null
                },
            ),
        )
    }
}

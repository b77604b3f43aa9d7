/*
 * Hosts a Media3 PlayerView in Compose, hides its controls in picture-in-picture, and gives it
 * focus when the activity has remote navigation enabled. The factory builds the view once and
 * stores it in state, and update reapplies the player and controller setting on each
 * recomposition.
 */
package br.com.aldetra.tv.ui.components

import androidx.annotation.OptIn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.viewinterop.AndroidView
import androidx.media3.common.Player
import androidx.media3.common.util.UnstableApi
import androidx.media3.ui.PlayerView
import br.com.aldetra.tv.MainActivity

@OptIn(UnstableApi::class)
@Composable
fun MobileRemotePlayerView(
    player: Player,
    inPip: Boolean,
    modifier: Modifier = Modifier
) {
    val context = LocalContext.current
    val activity = context as? MainActivity
    val remoteNavigation = activity?.remoteNavigationEnabled == true
    // Null until the factory runs; setting it restarts the focus effect once the view exists.
    val playerView = remember { mutableStateOf<PlayerView?>(null) }

    // In PiP, update disables the controller and hides any that is showing.
    AndroidView(
        factory = { ctx ->
            PlayerView(ctx).apply {
                this.player = player
                useController = !inPip
                keepScreenOn = true
                isFocusable = true
                isFocusableInTouchMode = true
            }.also { playerView.value = it }
        },
        update = { view ->
            view.player = player
            view.useController = !inPip
            if (inPip) view.hideController()
        },
        modifier = modifier
    )

    LaunchedEffect(playerView.value, remoteNavigation, inPip) {
        // No focus is taken without remote navigation or while in PiP.
        if (!remoteNavigation || inPip) return@LaunchedEffect
        // Wait one frame so the view is attached before requesting focus.
        withFrameNanos { }
        playerView.value?.requestFocus()
    }
}

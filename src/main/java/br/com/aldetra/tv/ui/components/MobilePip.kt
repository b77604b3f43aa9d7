/*
 * Links playback screens to MainActivity's picture-in-picture state: rememberMobilePipMode marks
 * the activity while its caller is composed and reports whether PiP is on, and MobilePipButton
 * offers to enter PiP only when the device supports it and PiP is not already on.
 */
package br.com.aldetra.tv.ui.components

import android.content.pm.PackageManager
import android.os.Build
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PictureInPicture
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import br.com.aldetra.tv.MainActivity

@Composable
fun rememberMobilePipMode(): Boolean {
    val activity = LocalContext.current as? MainActivity
    // Keyed on the activity, the flag is set when this enters composition and cleared on dispose,
    // so it stays true only while a caller is shown.
    DisposableEffect(activity) {
        activity?.pipPlaybackScreenVisible = true
        onDispose { activity?.pipPlaybackScreenVisible = false }
    }
    // A null activity yields false.
    return activity?.inPipMode == true
}

@Composable
fun MobilePipButton(modifier: Modifier = Modifier) {
    val context = LocalContext.current
    val activity = context as? MainActivity ?: return
    // Needs API 26 (O) and the device PiP feature; if either check fails, the button is hidden.
    val supported = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
        activity.packageManager.hasSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE)
    if (!supported || activity.inPipMode) return

    FilledTonalButton(
        onClick = { activity.enterVideoPip() },
        modifier = modifier.padding(8.dp)
    ) {
        Icon(
            Icons.Default.PictureInPicture,
            contentDescription = "Assistir em Picture-in-Picture",
            modifier = Modifier
        )
        Text(
            text = "PIP",
            modifier = Modifier
        )
    }
}

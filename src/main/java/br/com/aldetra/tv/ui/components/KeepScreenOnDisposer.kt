/*
 * On disposal, clears the activity window's keep-screen-on flag only when enabled is true; a null
 * activity or window leaves nothing to clear.
 */
package br.com.aldetra.tv.ui.components

import android.app.Activity
import android.view.WindowManager
import androidx.compose.runtime.DisposableEffectResult

class KeepScreenOnDisposer(
    private val enabled: Boolean,
    private val activity: Activity?,
) : DisposableEffectResult {

    override fun dispose() {
        if (enabled) {
            activity?.window?.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        }
    }
}

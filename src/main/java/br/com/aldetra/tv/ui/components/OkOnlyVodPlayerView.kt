package br.com.aldetra.tv.ui.components

import android.content.Context
import android.view.KeyEvent
import androidx.media3.common.util.UnstableApi
import androidx.media3.ui.PlayerView

/**
 * PlayerView com navegação remota estável.
 *
 * Regras:
 *  - Enquanto os controles NÃO estiverem visíveis:
 *      OK / Enter / DPAD_CENTER  -> exibe os controles (tecla consumida)
 *      Qualquer outra tecla      -> IGNORADA
 *  - Quando os controles estão visíveis: delega normalmente ao
 *    PlayerView (navegação nativa do Media3).
 */
@UnstableApi
class OkOnlyVodPlayerView(
    context: Context
) : PlayerView(context) {
    init {
        useController = true
        controllerAutoShow = false       // não mostrar automaticamente
        controllerHideOnTouch = false    // não esconder ao tocar
        controllerShowTimeoutMs = 5000
        keepScreenOn = true
        isFocusable = true
        isFocusableInTouchMode = true
        hideController()
        post { requestFocus() }          // pede foco após a criação
    }

    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        if (!isControllerFullyVisible) {
            return when (event.keyCode) {
                KeyEvent.KEYCODE_DPAD_CENTER,
                KeyEvent.KEYCODE_ENTER,
                KeyEvent.KEYCODE_NUMPAD_ENTER -> {
                    // Só exibe os controles; a segunda pressão age normalmente.
                    if (event.action == KeyEvent.ACTION_DOWN && event.repeatCount == 0) {
                        showController()
                    }
                    true
                }
                else -> false   // ignora as demais teclas
            }
        }
        return super.dispatchKeyEvent(event)
    }
}

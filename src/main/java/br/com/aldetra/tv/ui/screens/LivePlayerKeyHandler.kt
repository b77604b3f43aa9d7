package br.com.aldetra.tv.ui.screens

import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

import br.com.aldetra.tv.ui.Routes

import kotlinx.coroutines.launch

/**
 * Remote-control key handler for the live player. The screen plugs it into
 * the root `onPreviewKeyEvent`. Only key-down events are handled, in this
 * order of priority:
 *
 *   1. While a modal is open, MENU / INFO close the quality / advanced
 *      menu when that menu is the one showing; other keys are not consumed.
 *   2. While the overlay actions are focused, UP/DOWN (and CHANNEL_UP/DOWN)
 *      leave the actions, zap and give focus back to the player;
 *      MENU / INFO open the quality / advanced menu.
 *   3. CENTER / OK: the first press shows the overlay and asks it to focus
 *      its actions, the next one opens the channel menu.
 *   4. UP/DOWN (and CHANNEL_UP/DOWN) zap, LEFT opens the mini guide,
 *      RIGHT navigates to the full guide, MENU / INFO open the quality /
 *      advanced menu.
 *   5. Otherwise unhandled (consume = false).
 *
 * @param modalOpen true when a panel is showing over the player.
 */
internal class LivePlayerKeyHandler(
    private val modalOpen: Boolean,
    private val scope: kotlinx.coroutines.CoroutineScope,
    private val nav: androidx.navigation.NavHostController,
    private val qualityMenu: androidx.compose.runtime.MutableState<Boolean>,
    private val overlay: androidx.compose.runtime.MutableState<Boolean>,
    private val overlayTick: androidx.compose.runtime.MutableIntState,
    private val advancedMenu: androidx.compose.runtime.MutableState<Boolean>,
    private val overlayActionsFocused: androidx.compose.runtime.MutableState<Boolean>,
    private val okStage: androidx.compose.runtime.MutableIntState,
    private val channelId: String,
    private val zappable: List<br.com.aldetra.tv.database.CanonicalChannelEntity>,
    private val playerState: androidx.compose.runtime.State<br.com.aldetra.tv.player.SmartPlayerState>,
    private val technicalSettings: androidx.compose.runtime.State<br.com.aldetra.tv.repository.TechnicalSettings>,
    private val vm: br.com.aldetra.tv.ui.AppViewModel,
    private val activeCategoryKey: androidx.compose.runtime.MutableState<String?>,
    private val unlockedBlocks: androidx.compose.runtime.snapshots.SnapshotStateList<String>,
    private val pendingAction: androidx.compose.runtime.MutableState<br.com.aldetra.tv.ui.screens.PendingLiveAction?>,
    private val pendingBlocks: androidx.compose.runtime.MutableState<List<String>>,
    private val pin: androidx.compose.runtime.MutableState<String>,
    private val pinError: androidx.compose.runtime.MutableState<Boolean>,
    private val pinDialog: androidx.compose.runtime.MutableState<Boolean>,
    private val controller: br.com.aldetra.tv.player.SmartPlayerController,
    private val playerFocusRequester: androidx.compose.ui.focus.FocusRequester,
    private val overlayActionRequestTick: androidx.compose.runtime.MutableIntState,
    private val channelMenu: androidx.compose.runtime.MutableState<Boolean>,
    private val miniGuide: androidx.compose.runtime.MutableState<Boolean>,
    private val playerCategories: androidx.compose.runtime.MutableState<Boolean>,
) : (androidx.compose.ui.input.key.KeyEvent) -> Boolean {

    override fun invoke(event: androidx.compose.ui.input.key.KeyEvent): Boolean {
        // Only key-down is handled, so a press acts once. Key-up and repeats reported as other
        // types return false and pass on.
        if (event.type != androidx.compose.ui.input.key.KeyEventType.KeyDown) return false

        // Shows the overlay and bumps its tick so it stays visible.
        fun bumpOverlay() {
            // Incrementing the tick gives observers a new value even when the overlay is already
            // showing, where writing true alone would change nothing.
            overlay.value = true; overlayTick.intValue = overlayTick.intValue + 1
        }

        // ===== Modal open: MENU / INFO only close their own menu =====
        if (modalOpen) {
            // This branch always returns, so an open modal blocks every key below. Keys it does
            // not consume stay free for the modal's own focus handling.
            return when (event.key) {
                androidx.compose.ui.input.key.Key.Menu -> {
                    if (qualityMenu.value) {
                        qualityMenu.value = false; bumpOverlay(); true
                    } else false
                }
                androidx.compose.ui.input.key.Key.Info -> {
                    if (advancedMenu.value) {
                        advancedMenu.value = false; bumpOverlay(); true
                    } else false
                }
                else -> false
            }
        }

        // ===== Overlay actions focused =====
        if (overlayActionsFocused.value) {
            // Any key while the actions are focused refreshes the overlay, even one that ends up
            // unconsumed.
            bumpOverlay()
            return when (event.key) {
                androidx.compose.ui.input.key.Key.DirectionUp,
                androidx.compose.ui.input.key.Key.ChannelUp -> {
                    overlayActionsFocused.value = false
                    // Resetting the stage makes the next OK press show the overlay again instead
                    // of opening the channel menu.
                    okStage.intValue = 0
                    // The last argument is the zap direction: 1 for up, -1 for down.
                    zap(channelId, zappable, playerState, technicalSettings, scope, vm,
                        activeCategoryKey, unlockedBlocks, pendingAction, pendingBlocks,
                        pin, pinError, pinDialog, controller, 1)
                    scope.launch { playerFocusRequester.requestFocus() }
                    true
                }
                androidx.compose.ui.input.key.Key.DirectionDown,
                androidx.compose.ui.input.key.Key.ChannelDown -> {
                    overlayActionsFocused.value = false
                    okStage.intValue = 0
                    zap(channelId, zappable, playerState, technicalSettings, scope, vm,
                        activeCategoryKey, unlockedBlocks, pendingAction, pendingBlocks,
                        pin, pinError, pinDialog, controller, -1)
                    scope.launch { playerFocusRequester.requestFocus() }
                    true
                }
                androidx.compose.ui.input.key.Key.Menu -> {
                    overlayActionsFocused.value = false
                    qualityMenu.value = true
                    true
                }
                androidx.compose.ui.input.key.Key.Info -> {
                    overlayActionsFocused.value = false
                    advancedMenu.value = true
                    true
                }
                else -> false
            }
        }

        // ===== CENTER / OK staged activation =====
        if (event.key == androidx.compose.ui.input.key.Key.DirectionCenter
            || event.key == androidx.compose.ui.input.key.Key.Enter
            || event.key == androidx.compose.ui.input.key.Key.NumPadEnter) {
            // Stage 0 means no OK press is pending. Any other value is treated as the second
            // press, so a stray value still opens the channel menu.
            when (okStage.intValue) {
                0 -> {
                    bumpOverlay()
                    okStage.intValue = 1
                    // Bumping this tick is the request for the overlay to move focus onto its
                    // actions.
                    overlayActionRequestTick.intValue = overlayActionRequestTick.intValue + 1
                }
                else -> {
                    // The other panels are closed so that only the channel menu shows. The stage
                    // drops back to 0, so a third press starts over.
                    channelMenu.value = true
                    miniGuide.value = false
                    playerCategories.value = false
                    qualityMenu.value = false; advancedMenu.value = false
                    okStage.intValue = 0
                }
            }
            // OK is always consumed, whichever stage it hit.
            return true
        }

        // Keys not matched here return false so that other handlers, such as back handling, still
        // receive them.
        return when (event.key) {
            androidx.compose.ui.input.key.Key.DirectionUp,
            androidx.compose.ui.input.key.Key.ChannelUp -> {
                overlayActionsFocused.value = false
                okStage.intValue = 0
                bumpOverlay()
                zap(channelId, zappable, playerState, technicalSettings, scope, vm,
                    activeCategoryKey, unlockedBlocks, pendingAction, pendingBlocks,
                    pin, pinError, pinDialog, controller, 1)
                true
            }
            androidx.compose.ui.input.key.Key.DirectionDown,
            androidx.compose.ui.input.key.Key.ChannelDown -> {
                overlayActionsFocused.value = false
                okStage.intValue = 0
                bumpOverlay()
                zap(channelId, zappable, playerState, technicalSettings, scope, vm,
                    activeCategoryKey, unlockedBlocks, pendingAction, pendingBlocks,
                    pin, pinError, pinDialog, controller, -1)
                true
            }
            // ESQUERDA abre o mini guia.
            androidx.compose.ui.input.key.Key.DirectionLeft -> {
                // Every key that is not OK clears the OK stage, so OK after any other key counts
                // as a first press.
                okStage.intValue = 0
                // Fecha qualquer modal aberto pra evitar empilhamento.
                bumpOverlay()
                miniGuide.value = true
                playerCategories.value = false
                qualityMenu.value = false; advancedMenu.value = false
                true
            }
            // DIREITA = GUIA COMPLETO.
            androidx.compose.ui.input.key.Key.DirectionRight -> {
                okStage.intValue = 0
                // RIGHT leaves the screen without refreshing the overlay.
                nav.navigate(Routes.Guide)
                true
            }
            // MENU abre o menu de qualidade.
            androidx.compose.ui.input.key.Key.Menu -> {
                // MENU and INFO each close the other panels before opening their own, so only one
                // menu is ever open from here.
                okStage.intValue = 0
                bumpOverlay()
                miniGuide.value = false
                playerCategories.value = false
                advancedMenu.value = false
                qualityMenu.value = true; true
            }
            // INFO abre o menu avançado.
            androidx.compose.ui.input.key.Key.Info -> {
                okStage.intValue = 0
                bumpOverlay()
                miniGuide.value = false
                playerCategories.value = false
                qualityMenu.value = false
                advancedMenu.value = true; true
            }
            else -> false
        }
    }
}

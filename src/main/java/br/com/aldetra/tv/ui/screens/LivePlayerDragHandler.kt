/*
 * Pointer input handler that sums a drag's total offset and, on release, acts on the dominant axis
 * once that axis passes a pixel threshold. A vertical drag shows the overlay and zaps through the
 * zappable channel list, passing along the lock and PIN dialog states that zap works with. A
 * horizontal drag shows the overlay and then either opens the mini guide, closing the other player
 * panels, or navigates to the full guide. The offsets reset at start, end and cancel, so each
 * gesture is measured from zero.
 */
package br.com.aldetra.tv.ui.screens

import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.navigation.NavHostController

import br.com.aldetra.tv.database.CanonicalChannelEntity
import br.com.aldetra.tv.player.SmartPlayerController
import br.com.aldetra.tv.player.SmartPlayerState
import br.com.aldetra.tv.repository.TechnicalSettings
import br.com.aldetra.tv.ui.AppViewModel
import br.com.aldetra.tv.ui.Routes

import kotlinx.coroutines.CoroutineScope

import kotlin.math.abs

/** Component handling drag gestures for channel switching and guide opening. */
internal class LivePlayerDragHandler(
    private val dragX: MutableFloatState,
    private val dragY: MutableFloatState,
    private val thresholdPx: Float,
    private val nav: NavHostController,
    private val overlay: MutableState<Boolean>,
    private val overlayTick: MutableIntState,
    private val okStage: MutableIntState,
    private val channelId: String?,
    private val zappable: List<CanonicalChannelEntity>,
    private val playerState: State<SmartPlayerState>,
    private val technical: State<TechnicalSettings>,
    private val coroutineScope: CoroutineScope,
    private val vm: AppViewModel,
    private val activeCategoryKey: MutableState<String?>,
    private val unlockedBlocks: SnapshotStateList<String>,
    private val pendingAction: MutableState<PendingLiveAction?>,
    private val pendingBlocks: MutableState<List<String>>,
    private val pin: MutableState<String>,
    private val pinError: MutableState<Boolean>,
    private val pinDialog: MutableState<Boolean>,
    private val playerController: SmartPlayerController?,
    private val miniGuide: MutableState<Boolean>,
    private val playerCategories: MutableState<Boolean>,
    private val qualityMenu: MutableState<Boolean>,
    private val advancedMenu: MutableState<Boolean>
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        // onDrag adds each event's delta to dragX and dragY, and onDragEnd compares the absolute
        // totals. A tie, such as 50px on each axis, counts as vertical. A drag shorter than
        // thresholdPx on its dominant axis does nothing except reset the offsets.
        detectDragGestures(
            onDragStart = { dragX.floatValue = 0f; dragY.floatValue = 0f },
            onDragEnd = {
                val horizontalIntent = abs(dragX.floatValue) > abs(dragY.floatValue)
                if (!horizontalIntent && abs(dragY.floatValue) >= thresholdPx) {
                    overlay.value = true
                    // Incrementing the tick gives a new value on every gesture, even when overlay
                    // was already true, so anything keyed on it sees each activation.
                    overlayTick.intValue++
                    okStage.intValue = 0
                    // The direction is inverted from screen coordinates. An upward drag has a
                    // negative dragY, such as -120, and passes 1, while a downward drag passes -1.
                    zap(channelId, zappable, playerState, technical, coroutineScope, vm, activeCategoryKey, unlockedBlocks, pendingAction, pendingBlocks, pin, pinError, pinDialog, playerController, if (dragY.floatValue < 0f) 1 else -1)
                } else if (horizontalIntent && abs(dragX.floatValue) >= thresholdPx) {
                    okStage.intValue = 0
                    overlay.value = true
                    overlayTick.intValue++
                    if (dragX.floatValue > 0f) {
                        // A rightward drag, with positive dragX, opens the mini guide and clears
                        // the category, quality and advanced panel flags. A leftward drag instead
                        // navigates to the Guide route.
                        miniGuide.value = true
                        playerCategories.value = false
                        qualityMenu.value = false
                        advancedMenu.value = false
                    } else nav.navigate(Routes.Guide)
                }
                dragX.floatValue = 0f; dragY.floatValue = 0f
            },
            onDragCancel = { dragX.floatValue = 0f; dragY.floatValue = 0f },
            onDrag = { _, amount ->
                dragX.floatValue += amount.x; dragY.floatValue += amount.y
            }
        )
    }
}

package br.com.aldetra.tv.ui.screens

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.sourceInformationMarkerEnd
import androidx.compose.runtime.sourceInformationMarkerStart
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.Modifier
import androidx.navigation.NavHostController
import br.com.aldetra.tv.ui.AppViewModel
import br.com.aldetra.tv.ui.components.FocusButton

/**
 * Draws one button per region code. Every entry must be a String, or the cast below throws.
 */
class RegionGridItemContent(
    private val items: List<Any?>,
    private val vm: AppViewModel,
    private val serverId: String,
    private val nav: NavHostController,
) : (LazyGridItemScope, Int, Composer, Int) -> Unit {
    override fun invoke(
        scope: LazyGridItemScope,
        index: Int,
        composer: Composer,
        changed: Int,
    ) {
        @Suppress("NAME_SHADOWING")
        var changed = changed
        sourceInformation(composer, "CN(it)539@23988L22:LazyGridDsl.kt#7791vq")
        // If the caller left the scope bits unset, record whether the scope changed (4) or not
        // (2).
        if ((changed and 6) == 0) {
            changed = changed or if (composer.changed(scope)) 4 else 2
        }
        // The index gets the same treatment: 32 if it changed, 16 if not.
        if ((changed and 48) == 0) {
            changed = changed or if (composer.changed(index)) 32 else 16
        }
        // The body is skipped only when nothing changed and the composer allows skipping.
        if (composer.shouldExecute(changed and 147 != 146, changed and 1)) {
            if (isTraceInProgress()) {
                traceEventStart(
                    -1117249557,
                    changed,
                    -1,
                    "androidx.compose.foundation.lazy.grid.items.<anonymous> (LazyGridDsl.kt:539)",
                )
            }
            val codeAny = items[index]
            composer.startReplaceGroup(-580447918)
            sourceInformation(composer, "CN(code)*412@18657L136,412@18639L191:CoreScreens.kt#khgmzq")
            val code = codeAny as String
            // Reuses the click action while the view model, server, region and navigator stay the same.
            sourceInformationMarkerStart(composer, -572912934, "CC(remember):CoreScreens.kt#9igjgp")
            val invalid = composer.changedInstance(vm) or composer.changed(serverId) or
                composer.changed(code) or composer.changedInstance(nav)
            var remembered = composer.rememberedValue()
            // A new action is built on the first run or when the server, code or other inputs
            // changed.
            if (invalid || remembered === Composer.Empty) {
                remembered = RegionSelectAction(vm, serverId, code, nav)
                composer.updateRememberedValue(remembered)
            }
            @Suppress("UNCHECKED_CAST")
            val onClickAction = remembered as () -> Unit
            sourceInformationMarkerEnd(composer)
            FocusButton(
                label = code,
                onClick = onClickAction,
                modifier = Modifier.fillMaxWidth(),
            )
            // This closes the group opened above. The start and end calls must stay paired.
            composer.endReplaceGroup()
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } else {
            // Nothing changed, so the earlier output is kept and this group is passed over.
            composer.skipToGroupEnd()
        }
    }
}

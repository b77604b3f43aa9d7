package br.com.aldetra.tv.ui.screens

import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.sourceInformationMarkerEnd
import androidx.compose.runtime.sourceInformationMarkerStart
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.navigation.NavHostController
import br.com.aldetra.tv.database.UserProfileEntity
import br.com.aldetra.tv.ui.AppViewModel
import br.com.aldetra.tv.ui.components.TvCard

/**
 * Draws one profile card per entry. Every entry must be a UserProfileEntity, or the cast below
 * throws.
 */
class ProfileSelectItemContent(
    private val items: List<Any?>,
    private val cardWidth: Dp,
    private val vm: AppViewModel,
    private val nav: NavHostController,
) : (LazyItemScope, Int, Composer, Int) -> Unit {
    override fun invoke(
        scope: LazyItemScope,
        index: Int,
        composer: Composer,
        changed: Int,
    ) {
        @Suppress("NAME_SHADOWING")
        var changed = changed
        sourceInformation(composer, "CN(it)178@8834L22:LazyDsl.kt#428nma")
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
                    802480018,
                    changed,
                    -1,
                    "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:178)",
                )
            }
            val profileAny = items[index]
            composer.startReplaceGroup(-1712936153)
            sourceInformation(composer, "CN(profile)*106@5356L60,102@5137L301:CoreScreens.kt#khgmzq")
            val profile = profileAny as UserProfileEntity
            // Reuses the click action while the view model, profile and navigator stay the same.
            sourceInformationMarkerStart(composer, 1053129419, "CC(remember):CoreScreens.kt#9igjgp")
            val invalid = composer.changedInstance(vm) or composer.changed(profile) or
                composer.changedInstance(nav)
            var remembered = composer.rememberedValue()
            // A new action is built on the first run or when any input changed, so a click never
            // acts on a stale profile.
            if (invalid || remembered === Composer.Empty) {
                remembered = ProfileSelectAction(vm, profile, nav)
                composer.updateRememberedValue(remembered)
            }
            @Suppress("UNCHECKED_CAST")
            val onClickAction = remembered as () -> Unit
            sourceInformationMarkerEnd(composer)
            TvCard(
                title = profile.name,
                subtitle = if (profile.isKids) "Perfil infantil" else "Perfil",
                modifier = Modifier.width(cardWidth),
                onClick = onClickAction,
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

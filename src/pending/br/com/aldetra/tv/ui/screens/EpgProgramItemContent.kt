/*
 * Draws one program-guide entry in a lazy list as a full-width TvPanel that shows the program
 * title and its formatted start time. The outer invoke uses the same change-bit gate as the series
 * row, and it reads items[index] only when that gate lets the body run. The panel body is a
 * separate composable lambda with its own change bits. It is passed through
 * rememberComposableLambda under a fixed key.
 */
package br.com.aldetra.tv.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.rememberComposableLambda
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.Modifier

import br.com.aldetra.tv.database.EpgProgramEntity
import br.com.aldetra.tv.ui.components.TvPanel
import br.com.aldetra.tv.ui.theme.AppColors

import java.text.SimpleDateFormat
import java.util.Date

class EpgProgramItemContent(
    private val items: List<EpgProgramEntity>,
) : (LazyItemScope, Int, Composer, Int) -> Unit {
    override fun invoke(scope: LazyItemScope, index: Int, composer: Composer, changed: Int) {
        sourceInformation(composer, "CN(it)178@8834L22:LazyDsl.kt#428nma")
        var dirty: Int = changed
        // Empty fields are filled from the composer's comparison: 4 or 32 when scope or index
        // changed, 2 or 16 when they did not.
        if (changed and 6 == 0) {
            dirty =
                dirty or if (composer.changed(scope)) 4 else 2
        }
        if (changed and 0x30 == 0) {
            dirty =
                dirty or if (composer.changed(index)) 32 else 16
        }
        // The body runs unless scope and index both report unchanged, which gives a masked value
        // of 146.
        if (composer.shouldExecute(dirty and 0x93 != 146, dirty and 1)) {
            if (isTraceInProgress()) {
                traceEventStart(
                    802480018,
                    dirty,
                    -1,
                    "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:178)",
                )
            }
            // The index must lie inside items, or this throws.
            val program: EpgProgramEntity = items[index]
            composer.startReplaceGroup(-472125498)
            sourceInformation(
                composer,
                "CN(program)*345@19198L506,345@19165L539:SearchFavoritesScreens.kt#khgmzq",
            )
            // The lambda captures program from the enclosing call; it tests changed2 only against
            // 0x11, so it skips only when those bits equal 16.
            val panelContent: (ColumnScope, Composer, Int) -> Unit = { _, composer2, changed2 ->
                sourceInformation(
                    composer2,
                    "C346@19305L10,346@19232L96,350@19620L10,347@19361L313:SearchFavoritesScreens.kt#khgmzq",
                )
                if (composer2.shouldExecute(changed2 and 0x11 != 16, changed2 and 1)) {
                    if (isTraceInProgress()) {
                        traceEventStart(
                            228814120,
                            changed2,
                            -1,
                            "br.com.aldetra.tv.ui.screens.SearchScreen.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous> (SearchFavoritesScreens.kt:346)",
                        )
                    }
                    Text(
                        text = program.title,
                        color = AppColors.textPrimary,
                        style = MaterialTheme.typography.titleMedium,
                        composer = composer2,
                        dirty = 384,
                    )
                    // SimpleDateFormat built with just a pattern uses the default locale and time
                    // zone, so startUtcMillis is shown as local day/month and 24-hour time, for
                    // example 25/12 21:30.
                    val formatter: String = SimpleDateFormat(
                        "dd/MM HH:mm",
                    ).format(
                        Date(
                            program.startUtcMillis,
                        ),
                    )
                    Text(
                        text = formatter,
                        color = AppColors.textSecondary,
                        style = MaterialTheme.typography.bodySmall,
                        composer = composer2,
                        dirty = 384,
                    )
                    if (isTraceInProgress()) {
                        traceEventEnd()
                    }
                } else {
                    composer2.skipToGroupEnd()
                }
            }
            // The key given to rememberComposableLambda stays constant, so each call finds the
            // same remembered slot.
            TvPanel(
                modifier = Modifier.fillMaxWidth(1.0f),
                content = rememberComposableLambda(228814120, true, panelContent, composer, 54),
                composer = composer,
                dirty = 54,
            )
            // Closes the replaceable group opened before the panel was built; start and end must
            // pair on this path.
            composer.endReplaceGroup()
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } else {
            // When the body is skipped, the panel from the previous composition stays in place.
            composer.skipToGroupEnd()
        }
    }
}

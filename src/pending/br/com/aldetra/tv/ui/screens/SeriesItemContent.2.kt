/*
 * Draws one series row in a lazy list: it looks up the series by index, builds a subtitle and
 * shows a TvListItem. Two callbacks live in the composer's remembered slots, so recompositions
 * reuse them: a focus action that sets the shared resultsFocused flag, and a click action that
 * opens the series detail. The change bits for scope and index decide whether the body runs or the
 * group is skipped.
 */
package br.com.aldetra.tv.ui.screens

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.sourceInformationMarkerEnd
import androidx.compose.runtime.sourceInformationMarkerStart
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.Dp
import androidx.navigation.NavHostController

import br.com.aldetra.tv.database.SeriesItemEntity
import br.com.aldetra.tv.ui.components.TvListItem

class SeriesItemContent(
    private val items: List<SeriesItemEntity>,
    private val nav: NavHostController,
    private val resultsFocused: MutableState<Boolean>,
) : (LazyItemScope, Int, Composer, Int) -> Unit {
    /**
     * Where the caller left a field of changed at zero, it is filled from the composer's own
     * comparison, so dirty ends up with a changed or unchanged bit for both scope and index.
     */
    override fun invoke(scope: LazyItemScope, index: Int, composer: Composer, changed: Int) {
        sourceInformation(composer, "CN(it)178@8834L22:LazyDsl.kt#428nma")
        var dirty: Int = changed
        if (changed and 6 == 0) {
            dirty =
                dirty or if (composer.changed(scope)) 4 else 2
        }
        // Example: the index field is zero and the composer sees a new index, so 32 is added; an
        // equal index adds 16 instead.
        if (changed and 0x30 == 0) {
            dirty =
                dirty or if (composer.changed(index)) 32 else 16
        }
        // 0x93 keeps the bits 1, 2, 16 and 128; the first argument is false only when these equal
        // exactly 146, which happens when scope and index both report unchanged.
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
            val series: SeriesItemEntity = items[index]
            composer.startReplaceGroup(-1534288416)
            sourceInformation(
                composer,
                "CN(series)*337@18715L25,338@18784L48,329@18124L738:SearchFavoritesScreens.kt#khgmzq",
            )
            // Only nulls are dropped, so empty strings still add separators; "Série" appears only
            // when the joined text is blank, for example when all three fields are null.
            val subtitle = listOf(
                series.releaseDate,
                series.genre,
                series.rating,
            ).filterNotNull().joinToString(
                separator = " · ",
            ).ifBlank { "Série" }
            // Focus callback is remembered once; the click callback is renewed when nav or series change.
            sourceInformationMarkerStart(composer, 1890187674, "CC(remember):SearchFavoritesScreens.kt#9igjgp")
            var onFocus = composer.rememberedValue()
            if (onFocus === Composer.Empty) {
                onFocus = FocusResultsActionAlt(resultsFocused)
                composer.updateRememberedValue(onFocus)
            }
            sourceInformationMarkerEnd(composer)
            sourceInformationMarkerStart(composer, 1890189905, "CC(remember):SearchFavoritesScreens.kt#9igjgp")
            // The non-short-circuit or makes both changedInstance and changed run on every pass.
            val keysChanged = composer.changedInstance(nav) or composer.changed(series)
            var onClick = composer.rememberedValue()
            if (keysChanged || onClick === Composer.Empty) {
                onClick = OpenSeriesAction(nav, series)
                composer.updateRememberedValue(onClick)
            }
            sourceInformationMarkerEnd(composer)
            // The remembered slots are typed Any, so the casts restore the function type; the row
            // fills the width, is 68 dp tall and uses a 2:3 cropped image.
            @Suppress("UNCHECKED_CAST")
            TvListItem(
                title = series.name,
                subtitle = subtitle,
                imageUrl = series.cover,
                modifier = Modifier.fillMaxWidth(1.0f),
                height = Dp(68.0f),
                aspectRatio = 0.6666667f,
                contentScale = ContentScale.Crop,
                onFocus = onFocus as () -> Unit,
                onClick = onClick as () -> Unit,
                composer = composer,
                dirty2 = 807103488,
                dirty3 = 0,
                dirty4 = 97664,
            )
            composer.endReplaceGroup()
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } else {
            // When the body is skipped, the row from the previous composition stays as it was.
            composer.skipToGroupEnd()
        }
    }
}

package br.com.aldetra.tv.ui.screens

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.sourceInformationMarkerEnd
import androidx.compose.runtime.sourceInformationMarkerStart
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController

import br.com.aldetra.tv.database.SeriesItemEntity
import br.com.aldetra.tv.ui.components.TvListItem

internal class SeriesItemContent(
    private val items: List<SeriesItemEntity>,
    private val returnItemId: String?,
    private val listFocusRequester: FocusRequester,
    private val focusedItemIdDelegate: MutableState<String?>,
    private val savedListIndexDelegate: MutableIntState,
    private val listState: LazyListState,
    private val savedListOffsetDelegate: MutableIntState,
    private val restoreAfterDetailDelegate: MutableState<Boolean>,
    private val nav: NavHostController,
    private val listFocusedDelegate: MutableState<Boolean>,
    private val panelDelegate: MutableState<CatalogSidePanel>
) : (LazyItemScope, Int, Composer, Int) -> Unit {
    @Suppress("UNCHECKED_CAST")
    override fun invoke(
        itemScope: LazyItemScope,
        index: Int,
        composer: Composer,
        flags: Int
    ) {
        sourceInformation(composer, "CN(it)178@8834L22:LazyDsl.kt#428nma")
        var changed = flags
        // If the caller left the item scope's change bits unset, ask the composer and record
        // changed or unchanged, so the skip check below can rely on them.
        if (changed and 0b0110 == 0) changed =
            changed or (if (composer.changed(itemScope)) 0b0100 else 0b0010)
        if (changed and 0b00110000 == 0) changed =
            changed or (if (composer.changed(index)) 0b00100000 else 0b00010000)
        // The body runs only when the composer requires it; otherwise skipToGroupEnd keeps the
        // previous output for this row.
        if (composer.shouldExecute(
                changed and 0b10010011 != 0b10010010,
                changed and 0b0001
            )
        ) {
            if (isTraceInProgress()) {
                traceEventStart(
                    802480018, changed, -1,
                    "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:178)"
                )
            }
            // The index comes from the lazy list, so it must stay within items.
            val item = items[index]
            composer.startReplaceGroup(1537168951)
            sourceInformation(
                composer,
                "CN(series)*866@45933L49,867@46025L57,868@46126L418,857@45260L1314:CatalogScreens.kt#khgmzq"
            )
            // Null fields are dropped and the rest are joined with a middle dot, so "2019", null
            // and "8.1" give "2019 · 8.1". An all-null or blank result shows "Série".
            val subtitle = listOfNotNull(
                item.releaseDate,
                item.genre,
                item.rating
            ).joinToString(" \u00b7 ").ifBlank { "Série" }
            val coverUrl = item.cover
            val itemId = item.id
            // Only the row whose id matches returnItemId gets the list's focus requester, so focus
            // can land back on that series.
            val focusRequester =
                if (itemId == returnItemId) listFocusRequester else null

            // Each callback is cached in the composition, recreated only when its keys change.
            sourceInformationMarkerStart(composer, 1019437691, "CC(remember):CatalogScreens.kt#9igjgp")
            // Plain `or` rather than `||` makes every changed() call run, which keeps the
            // composer's stored keys in order.
            val focusKeysChanged =
                composer.changed(focusedItemIdDelegate) or composer.changed(item)
            var focusValue = composer.rememberedValue()
            if (focusKeysChanged || focusValue === Composer.Empty) {
                focusValue = {
                    focusedItemIdDelegate.value = item.id
                    listFocusedDelegate.value = true
                    Unit
                }
                composer.updateRememberedValue(focusValue)
            }
            val onFocusChanged = focusValue as () -> Unit
            sourceInformationMarkerEnd(composer)

            sourceInformationMarkerStart(composer, 1019440643, "CC(remember):CatalogScreens.kt#9igjgp")
            var focusLostValue = composer.rememberedValue()
            // This callback has no keys, so it is built once per slot and keeps the delegates
            // captured the first time.
            if (focusLostValue === Composer.Empty) {
                focusLostValue =
                    { listFocusedDelegate.value = false; panelDelegate.value = CatalogSidePanel.NONE; Unit }
                composer.updateRememberedValue(focusLostValue)
            }
            val onFocusLost = focusLostValue as () -> Unit
            sourceInformationMarkerEnd(composer)

            sourceInformationMarkerStart(composer, 1019444236, "CC(remember):CatalogScreens.kt#9igjgp")
            val selectKeysChanged = composer.changed(focusedItemIdDelegate) or
                composer.changed(item) or
                composer.changed(savedListIndexDelegate) or
                composer.changed(listState) or
                composer.changed(savedListOffsetDelegate) or
                composer.changed(restoreAfterDetailDelegate) or
                composer.changedInstance(nav)
            var selectValue = composer.rememberedValue()
            if (selectKeysChanged || selectValue === Composer.Empty) {
                // The scroll position and restore flag are saved before navigating, so they are
                // already set when the detail screen opens.
                selectValue = {
                    focusedItemIdDelegate.value = item.id
                    savedListIndexDelegate.intValue = listState.firstVisibleItemIndex
                    savedListOffsetDelegate.intValue =
                        listState.firstVisibleItemScrollOffset
                    restoreAfterDetailDelegate.value = true
                    nav.navigate(serieDetailRoute(item.id, item.name))
                    Unit
                }
                composer.updateRememberedValue(selectValue)
            }
            val onSelect = selectValue as () -> Unit
            sourceInformationMarkerEnd(composer)

            TvListItem(
                title = item.name,
                subtitle = subtitle,
                imageUrl = coverUrl,
                modifier = Modifier.fillMaxWidth(),
                imageWidth = 68.dp,
                imageAspectRatio = 2f / 3f,
                imageContentScale = ContentScale.Fit,
                focusRequester = focusRequester,
                onFocusChanged = onFocusChanged,
                onFocusLost = onFocusLost,
                onClick = onSelect,
                composer = composer,
                changed = 1797120,
                changed1 = 6,
                default = 96384
            )
            // This must pair with startReplaceGroup above, or the composer's groups go out of
            // balance.
            composer.endReplaceGroup()
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } else {
            composer.skipToGroupEnd()
        }
    }

}

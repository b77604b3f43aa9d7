/*
 * Renders one row of the mini guide channel list. It takes the channel at the given index, marks
 * the row current when its id equals currentId, and passes onSelect and onCategories straight
 * through to MiniGuideRow. Only the row at targetIndex gets the entryFocus modifier, so a focus
 * request on entryFocus reaches that row only while it is composed.
 */
package br.com.aldetra.tv.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester

import br.com.aldetra.tv.database.CanonicalChannelEntity
import br.com.aldetra.tv.ui.AppViewModel

/**
 * The per-row body for the mini guide's channel list. The row at [targetIndex]
 * receives [entryFocus].
 */
internal class MiniGuideItemContent(
    private val items: List<CanonicalChannelEntity>,
    private val vm: AppViewModel,
    private val currentId: String,
    private val onSelect: (String) -> Unit,
    private val onCategories: () -> Unit,
    private val channels: List<CanonicalChannelEntity>,
    private val targetIndex: Int,
    private val entryFocus: FocusRequester,
) {
    /**
     * The index must lie within items, or items[index] throws.
     */
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val ch = items[index]
        // isLast is measured against channels rather than items: with 10 channels, only index 9
        // counts as last.
        MiniGuideRow(
            vm = vm,
            ch = ch,
            isCurrent = currentId == ch.id,
            onClick = onSelect,
            onCategories = onCategories,
            isFirst = index == 0,
            isLast = index == channels.lastIndex,
            modifier = if (index == targetIndex) Modifier.focusRequester(entryFocus) else Modifier,
        )
    }
}

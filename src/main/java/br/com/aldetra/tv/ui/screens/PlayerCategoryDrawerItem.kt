/*
 * Adds one compact, full-width FocusButton per category option to a lazy list; each button shows
 * the option's name, and a click goes to onSelect through PlayerCategoryKeySelect.
 */
package br.com.aldetra.tv.ui.screens

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester

import br.com.aldetra.tv.ui.components.FocusButton

internal fun LazyListScope.playerCategoryDrawerItems(
    items: List<PlayerCategoryOption>,
    onSelect: (String?) -> Unit,
    selectedIndex: Int,
    focus: FocusRequester,
    selectedKey: String?,
    onRight: () -> Unit
) {
    // Focus and highlight are set apart: only the row at selectedIndex gets the focus requester,
    // while rows whose key equals selectedKey show as selected. The click handler is remembered
    // per onSelect and item, so it is rebuilt only when either changes.
    itemsIndexed(items) { index, item ->
        FocusButton(
            text = item.name,
            onClick = remember(onSelect, item) { PlayerCategoryKeySelect(onSelect, item) },
            modifier = Modifier
                .fillMaxWidth()
                .then(if (index == selectedIndex) Modifier.focusRequester(focus) else Modifier),
            selected = item.key == selectedKey,
            onRight = onRight,
            compact = true
        )
    }
}

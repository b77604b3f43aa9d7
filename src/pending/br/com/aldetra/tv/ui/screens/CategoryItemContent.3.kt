package br.com.aldetra.tv.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import br.com.aldetra.tv.database.CanonicalChannelEntity
import br.com.aldetra.tv.database.CustomCategoryEntity
import br.com.aldetra.tv.ui.AppViewModel
import br.com.aldetra.tv.ui.components.FocusButton

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// One button per custom category; clicking it applies the category to the channel.
internal fun categoryItemContent(
    items: List<CustomCategoryEntity>,
    scope: CoroutineScope,
    vm: AppViewModel,
    c: CanonicalChannelEntity,
): @Composable LazyItemScope.(index: Int) -> Unit = { index ->
    val cat = items[index]
    FocusButton(cat.name, {
        scope.launch { vm.setChannelCategory(c.id, cat.id) }
    })
}

/*
 * A no-argument click callback that adds one channel to one custom category by passing both ids to
 * the library inside a coroutine.
 */
package br.com.aldetra.tv.ui.screens

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

import br.com.aldetra.tv.database.CanonicalChannelEntity
import br.com.aldetra.tv.database.CustomCategoryEntity
import br.com.aldetra.tv.ui.AppViewModel

internal class AddToCustomCategoryAction(
    private val scope: CoroutineScope,
    private val vm: AppViewModel,
    private val cat: CustomCategoryEntity,
    private val c: CanonicalChannelEntity
) : () -> Unit {
    override fun invoke() {
        // The call returns at once, and the add runs later in scope.
        scope.launch { vm.container.library.addToCustomCategory(cat.id, c.id) }
    }
}

package br.com.aldetra.tv.ui.screens

import br.com.aldetra.tv.database.CanonicalChannelEntity
import br.com.aldetra.tv.ui.AppViewModel

import kotlinx.coroutines.CoroutineScope

internal class EditorScreensChannelEditorScreenClosure2x1x2x1x1x2x1x1x1(
    private val vm: AppViewModel,
    private val c: CanonicalChannelEntity
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        vm.container.library.unmergeChannel(c.id)
    }
}

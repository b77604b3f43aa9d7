/*
 * Reassigns a variant to another canonical channel directly through the live DAO, then leaves the
 * screen.
 */
package br.com.aldetra.tv.ui.screens

import androidx.navigation.NavHostController

import br.com.aldetra.tv.database.CanonicalChannelEntity
import br.com.aldetra.tv.database.ChannelVariantEntity
import br.com.aldetra.tv.ui.AppViewModel

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Move a variação para o canônico escolhido e volta à tela anterior ao concluir. */
internal class VariantMoveAction(
    private val scope: CoroutineScope,
    private val vm: AppViewModel,
    private val v: ChannelVariantEntity,
    private val c: CanonicalChannelEntity,
    private val nav: NavHostController
) : () -> Unit {
    override fun invoke() {
        // Launches without waiting, so invoke returns at once; the back stack pops only after
        // moveVariant returns, and not if it throws.
        scope.launch {
            vm.container.database.liveDao().moveVariant(v.id, c.id)
            nav.popBackStack()
        }
    }
}

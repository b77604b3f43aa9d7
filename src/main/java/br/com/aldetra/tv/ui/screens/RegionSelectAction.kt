package br.com.aldetra.tv.ui.screens

import androidx.navigation.NavHostController
import br.com.aldetra.tv.ui.AppViewModel
import br.com.aldetra.tv.ui.Routes

/**
 * Selectionner une region sauvegarde la region choisie et va directement a la
 * synchronisation.
 */
internal class RegionSelectAction(
    private val vm: AppViewModel,
    private val serverId: String,
    private val code: String,
    private val nav: NavHostController,
) : () -> Unit {
    override fun invoke() {
        // The region is stored before navigating, and both steps use the same serverId.
        vm.setRegion(serverId, code)
        nav.navigate(Routes.sync(serverId))
    }
}

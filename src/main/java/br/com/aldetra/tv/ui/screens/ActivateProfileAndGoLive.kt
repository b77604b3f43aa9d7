/*
 * Click handler that first activates the given profile in the view model by its id, then resets
 * navigation to the live route.
 */
package br.com.aldetra.tv.ui.screens

import androidx.navigation.NavHostController

import br.com.aldetra.tv.database.UserProfileEntity
import br.com.aldetra.tv.ui.AppViewModel
import br.com.aldetra.tv.ui.resetTo

class ActivateProfileAndGoLive(
    private val vm: AppViewModel,
    private val profile: UserProfileEntity,
    private val nav: NavHostController,
) : () -> Unit {
    override fun invoke() {
        vm.activateProfile(profile.id)
        nav.resetTo("live")
    }
}

/*
 * Click handler that activates the given profile by passing its id to the view model.
 */
package br.com.aldetra.tv.ui.screens

import br.com.aldetra.tv.database.UserProfileEntity
import br.com.aldetra.tv.ui.AppViewModel

/** Activates the given profile: vm.activateProfile(profile.id). */
internal class ProfileActivateAction(private val vm: AppViewModel, private val profile: UserProfileEntity) : Function0<Unit> {
  override fun invoke() {
                    vm.activateProfile(profile.id)
  }
}

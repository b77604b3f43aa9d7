/*
 * Unlock callback that, when invoked, passes the stored session key to the view model's
 * unlockParentalSession.
 */
package br.com.aldetra.tv.ui.screens

import br.com.aldetra.tv.ui.AppViewModel

internal class SeriesCategoryParentalUnlock(private val vm: AppViewModel, private val parentalAdminSessionKey: String) : Function0<Unit> {
    override fun invoke() {
        vm.unlockParentalSession(parentalAdminSessionKey)
    }
}

package br.com.aldetra.tv.ui.screens

import br.com.aldetra.tv.database.UserProfileEntity
import br.com.aldetra.tv.ui.AppViewModel

// Called from the settings lambda (suspend function in coroutine body)
private suspend fun resetCustomizations(vm: AppViewModel, entity: UserProfileEntity) {
    // Keyed only by the profile id; nothing else from the entity is used.
    vm.container.library.resetCustomizations(entity.id)
}

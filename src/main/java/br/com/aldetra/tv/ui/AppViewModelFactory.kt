/*
 * Every ViewModel request yields an AppViewModel over the shared AppContainer, whatever modelClass
 * asks for.
 */
package br.com.aldetra.tv.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

import br.com.aldetra.tv.AppContainer

class AppViewModelFactory(
    private val container: AppContainer
) : ViewModelProvider.Factory {

    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        return AppViewModel(container) as T
    }
}

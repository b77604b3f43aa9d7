/*
 * Wraps a bound reference to AppUpdateManager.dismissOptional as a no-argument function, so
 * calling it dismisses the optional update on the stored manager.
 */
package br.com.aldetra.tv.ui.screens

import br.com.aldetra.tv.updater.AppUpdateManager
import kotlin.jvm.internal.FunctionReferenceImpl

@Suppress("KotlinFunctionalInterfaceSam")
private class OptionalUpdateDismiss(
    receiver0: Any?,
) : FunctionReferenceImpl(0, receiver0, AppUpdateManager::class.java, "dismissOptional", "dismissOptional()V", 0),
    () -> Any? {
    /**
     * The receiver must be an AppUpdateManager, or the cast throws.
     */
    override fun invoke() {
        (receiver as AppUpdateManager).dismissOptional()
    }
}

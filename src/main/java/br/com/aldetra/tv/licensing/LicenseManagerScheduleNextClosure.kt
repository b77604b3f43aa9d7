/*
 * Suspends for delayMs in the calling coroutine, then calls manager.refreshNow(); the
 * CoroutineScope argument is ignored.
 */
package br.com.aldetra.tv.licensing

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

internal class LicenseManagerScheduleNextClosure(
    private val delayMs: Long,
    private val manager: LicenseManager,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        delay(delayMs)
        manager.refreshNow()
    }
}

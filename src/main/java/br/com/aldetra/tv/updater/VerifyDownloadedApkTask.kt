package br.com.aldetra.tv.updater

import java.io.File
import kotlinx.coroutines.CoroutineScope

/**
 * Runs [AppUpdateManager.verifyApk] on a downloaded APK inside a coroutine.
 */
internal class VerifyDownloadedApkTask(
    private val manager: AppUpdateManager,
    private val file: File,
    private val release: UpdateRelease,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        manager.verifyApk(file, release)
    }
}

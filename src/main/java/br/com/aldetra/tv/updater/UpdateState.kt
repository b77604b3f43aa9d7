/*
 * Holds the updater's phase, offered release and download progress as an immutable snapshot, and
 * derives whether an update is newer and whether to show it.
 */
package br.com.aldetra.tv.updater

data class UpdateState(
    val phase: UpdatePhase = UpdatePhase.IDLE,
    val release: UpdateRelease? = null,
    val required: Boolean = false,
    val progress: Float = 0f,
    val message: String? = null,
    val downloadedPath: String? = null,
    val lastCheckedAtMs: Long? = null,
    val dismissedOptionalVersionCode: Int? = null,
    val installedVersionCode: Int = 0,
) {
    /**
     * Only a strictly higher version code counts, so with the default installedVersionCode of 0
     * any release counts.
     */
    val updateAvailable: Boolean get() = release != null && release.versionCode > installedVersionCode
    /**
     * Required updates never show here, and neither does one whose version matches the dismissed
     * code: release 12, installed 10, dismissed 12 gives false.
     */
    val optionalVisible: Boolean
        get() = updateAvailable && !required && dismissedOptionalVersionCode != release?.versionCode
}

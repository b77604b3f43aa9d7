/*
 * Describes one release decoded by kotlinx.serialization; the last three fields may be absent and
 * then default to null.
 */
package br.com.aldetra.tv.updater

import kotlinx.serialization.Serializable

@Serializable
data class UpdateRelease(
    val versionName: String,
    val versionCode: Int,
    val apkUrl: String,
    val sha256: String,
    val fileSize: Long? = null,
    val releaseNotes: String? = null,
    val publishedAt: String? = null,
)

/*
 * Holds one stream variant of a logical channel as immutable data, including its region,
 * resolution, codec and health.
 */
package br.com.aldetra.tv.core

/**
 * A new candidate has no failure history unless given: lastFailureAt defaults to null and
 * failureCount to zero.
 */
data class VariantCandidate(
    val id: Long,
    val logicalChannelId: String,
    val rawId: Long,
    val streamId: Int,
    val region: String?,
    val resolutionClass: ResolutionClass,
    val codec: VideoCodec,
    val healthScore: Int,
    val manualPriority: Int,
    val isEnabled: Boolean,
    val isBackup: Boolean,
    val containerExtension: String?,
    val sourceName: String,
    val lastFailureAt: Long? = null,
    val failureCount: Int = 0
)

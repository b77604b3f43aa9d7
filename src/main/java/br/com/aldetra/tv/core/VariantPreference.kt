/*
 * Holds the region, quality, codec and device limits as immutable data.
 */
package br.com.aldetra.tv.core

/**
 * By default no region is set, regional fallback and manual downgrade are allowed, quality and
 * codec are AUTO, HEVC is supported and the maximum is UHD4K.
 */
data class VariantPreference(
    val region: String? = null,
    val allowRegionalFallback: Boolean = true,
    val quality: QualityPreference = QualityPreference.AUTO,
    val codec: CodecPreference = CodecPreference.AUTO,
    val allowManualDowngrade: Boolean = true,
    val deviceMaxResolution: ResolutionClass = ResolutionClass.UHD4K,
    val hevcSupported: Boolean = true
)

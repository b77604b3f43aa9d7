/*
 * Pairs a raw channel name with its normalized form and split-out resolution, codec, frame-rate
 * and backup fields.
 */
package br.com.aldetra.tv.core

data class NormalizedChannelName(
    val original: String,
    val normalized: String,
    val baseName: String,
    val region: String?,
    val resolutionClass: ResolutionClass,
    val codec: VideoCodec,
    val fps: Int?,
    val backup: Boolean,
    val countryMarker: String?
)

/*
 * Enumerates video codecs, with UNKNOWN as its own value beside four named codecs.
 */
package br.com.aldetra.tv.core

enum class VideoCodec {
    UNKNOWN,
    AVC,
    HEVC,
    AV1,
    MPEG2
}

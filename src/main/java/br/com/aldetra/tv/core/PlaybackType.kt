/*
 * Enumerates the three kinds of item a playback can concern.
 */
package br.com.aldetra.tv.core

enum class PlaybackType { LIVE, VOD, EPISODE }

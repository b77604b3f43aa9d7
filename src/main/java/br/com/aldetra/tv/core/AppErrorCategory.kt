/*
 * Categories used to classify an AppError by its source.
 */
package br.com.aldetra.tv.core

enum class AppErrorCategory {
    Network,
    Authentication,
    Subscription,
    Parser,
    Playback,
    Decoder,
    Database,
    EPG,
    Unknown,
}

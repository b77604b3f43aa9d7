/*
 * Startup screen choices, saved by name, so renaming one resets stored choices to LIVE.
 */
package br.com.aldetra.tv.repository

enum class StartupDestination { HOME, LIVE, LAST_CHANNEL }

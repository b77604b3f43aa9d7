package br.com.aldetra.tv.ui.screens

/**
 * The defaults describe a check that is not yet loaded and not blocked.
 */
internal data class ProtectionCheck(
    val loaded: Boolean = false,
    val blocked: Boolean = false
)

/*
 * Lists the stages an update moves through, as held in UpdateState.phase.
 */
package br.com.aldetra.tv.updater

enum class UpdatePhase {
    IDLE,
    CHECKING,
    UP_TO_DATE,
    AVAILABLE,
    DOWNLOADING,
    READY,
    NEEDS_PERMISSION,
    INSTALLING,
    ERROR,
}

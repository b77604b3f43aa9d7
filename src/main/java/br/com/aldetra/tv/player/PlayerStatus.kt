/*
 * A closed set of player states, where only a failure carries data: its message.
 */
package br.com.aldetra.tv.player

sealed class PlayerStatus {
    data object Idle      : PlayerStatus()
    data object Preparing : PlayerStatus()
    data object Buffering : PlayerStatus()
    data object Playing   : PlayerStatus()
    data class  Failed(val message: String) : PlayerStatus()
}

/*
 * Progress of an operation: idle, working with done/total counts, then success or error with a
 * message.
 */
package br.com.aldetra.tv.ui

sealed class OperationState {
    data object Idle: OperationState()
    data class Working(val message:String, val done:Int=0, val total:Int=0): OperationState()
    data class Success(val message:String): OperationState()
    data class Error(val message:String): OperationState()
}

/*
 * States of a sync run: running, or one of three end states.
 */
package br.com.aldetra.tv.core

enum class SyncStatus { RUNNING, SUCCESS, FAILED, CANCELLED }

/*
 * Pairs a tab's label and route with an integer icon.
 */
package br.com.aldetra.tv.ui.components

internal data class MobileTab(val label: String, val route: String, val icon: Int)

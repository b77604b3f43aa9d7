/*
 * Key function that returns null for every value it receives.
 */
package br.com.aldetra.tv.ui.screens

object HomeSeriesItemsNullKey : (Any?) -> Void? {
    override fun invoke(value: Any?): Nothing? = null
}

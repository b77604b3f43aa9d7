/*
 * A key function that ignores its argument and returns null for every value.
 */
package br.com.aldetra.tv.ui.screens

internal object SeriesDetailEpisodeDefaultKey : (Any?) -> Any? {
    override fun invoke(value: Any?): Any? = null
}

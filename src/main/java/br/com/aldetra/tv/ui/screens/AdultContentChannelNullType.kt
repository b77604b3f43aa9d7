/*
 * Content-type function that ignores its item and always returns null.
 */
package br.com.aldetra.tv.ui.screens

object AdultContentChannelNullType : Function1<Any?, Nothing?> {
    override fun invoke(item: Any?): Nothing? = null
}

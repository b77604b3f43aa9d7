/*
 * Content-type function that returns null for every item it receives.
 */
package br.com.aldetra.tv.ui.screens

internal object ChannelItemNullType : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}

/*
 * Function that ignores its argument and always returns null, whatever item it gets.
 */
package br.com.aldetra.tv.ui.screens

@Suppress("KotlinFunctionalInterfaceSam")
object PanePanelNullKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? {
        return null
    }
}

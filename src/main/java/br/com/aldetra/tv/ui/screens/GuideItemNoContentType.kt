/*
 * Content-type function that ignores its item and always returns null.
 */
package br.com.aldetra.tv.ui.screens

internal object GuideItemNoContentType : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? {
        return null
    }

}

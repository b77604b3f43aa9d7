/*
 * Content-type function that ignores its item and always returns null.
 */
package br.com.aldetra.tv.ui.screens

internal object AdultContentNoContentType {
    operator fun invoke(item: Any?): Nothing? = null
}

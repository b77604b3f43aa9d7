/*
 * Key function that returns null for any item passed in.
 */
package br.com.aldetra.tv.ui.screens

internal object CategoriesNoKey {
    operator fun invoke(item: Any?): Nothing? = null
}

package br.com.aldetra.tv.ui.screens

/**
 * Default key selector: null for any item, so rows are keyed by position.
 */
object AdultContentItemDefaultKey1 : Function1<Any?, Nothing?> {
    override fun invoke(item: Any?): Nothing? = null
}

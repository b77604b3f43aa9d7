package br.com.aldetra.tv.ui.screens

/**
 * Ignores its argument and always returns null, whatever it is given.
 */
internal object GuideItemKeyDefault : (Any?) -> Any? {
    override fun invoke(p1: Any?): Any? {
        return null
    }

}

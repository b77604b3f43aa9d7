package br.com.aldetra.tv.ui.screens

object NullTypeLambda : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}

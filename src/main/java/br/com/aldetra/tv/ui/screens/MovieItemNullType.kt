package br.com.aldetra.tv.ui.screens

private object MovieItemNullType : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}

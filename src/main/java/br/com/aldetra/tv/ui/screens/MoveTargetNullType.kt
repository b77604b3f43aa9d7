package br.com.aldetra.tv.ui.screens

object MoveTargetNullType : (Any?) -> Nothing? {
    override fun invoke(it: Any?): Nothing? = null
}

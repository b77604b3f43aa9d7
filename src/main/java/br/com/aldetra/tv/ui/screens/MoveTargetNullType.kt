/*
 * Content type provider that gives null for every move target item.
 */
package br.com.aldetra.tv.ui.screens

object MoveTargetNullType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}

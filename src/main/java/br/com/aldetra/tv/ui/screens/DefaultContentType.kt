/*
 * Supplies a function object that maps every item to null, ignoring its argument.
 */
package br.com.aldetra.tv.ui.screens

private object DefaultContentType : (Any?) -> Any? { override fun invoke(item: Any?) = null }

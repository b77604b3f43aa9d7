package br.com.aldetra.tv.ui.screens

/**
 * Returns null for every argument, so no key is supplied.
 */
private object DefaultItemKey : (Any?) -> Any? { override fun invoke(index: Any?) = null }

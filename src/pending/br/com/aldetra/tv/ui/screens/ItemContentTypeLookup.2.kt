package br.com.aldetra.tv.ui.screens

private class ItemContentTypeLookup(
    private val contentType: (Any?) -> Any?, private val items: List<Any>
) : (Int) -> Any? {
    /**
     * An index outside items throws IndexOutOfBoundsException from the list lookup.
     */
    override operator fun invoke(index: Int) = contentType(items[index])
}

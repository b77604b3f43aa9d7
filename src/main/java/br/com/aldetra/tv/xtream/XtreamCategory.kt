/*
 * Names one category by string id, with a nullable parent id.
 */
package br.com.aldetra.tv.xtream

data class XtreamCategory(
    val id: String,
    val name: String,
    val parentId: String?,
)

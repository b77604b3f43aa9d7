/*
 * Catalog screen state: items of type T, their server id, and a loaded flag.
 */
package br.com.aldetra.tv.ui

data class CatalogUiState<T>(
    val serverId: String? = null,
    val loaded: Boolean = false,
    val items: List<T> = emptyList()
)

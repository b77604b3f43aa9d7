/*
 * Search screen state: query text, a loading flag, and results that start with all four lists
 * empty.
 */
package br.com.aldetra.tv.ui

import br.com.aldetra.tv.repository.SearchResults

data class SearchUiState(
    val query: String = "",
    val loading: Boolean = false,
    val results: SearchResults =
        SearchResults(
            channels = emptyList(),
            movies = emptyList(),
            programs = emptyList(),
            series = emptyList()
        )
)

package br.com.aldetra.tv.ui.screens

/** Painel lateral do catálogo: nenhum, letras ou categorias. */
enum class CatalogSidePanel { NONE, LETTERS, CATEGORIES }

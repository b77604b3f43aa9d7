package br.com.aldetra.tv.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import br.com.aldetra.tv.ui.components.SectionTitle

// Singletons de composable para os títulos de seção das telas de busca e favoritos — evita lambda nova por recomposição.

val sectionTitleTv: @Composable LazyItemScope.() -> Unit = { SectionTitle("TV") }
/**
 * These lambdas take a LazyItemScope receiver, so each one can be passed directly as a lazy list
 * item's content.
 */
val sectionTitleFilmes: @Composable LazyItemScope.() -> Unit = { SectionTitle("Filmes") }
val sectionTitleSeries: @Composable LazyItemScope.() -> Unit = { SectionTitle("Séries") }
val sectionTitleProgramacao: @Composable LazyItemScope.() -> Unit = { SectionTitle("Programação") }

package br.com.aldetra.tv.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import br.com.aldetra.tv.ui.components.SectionTitle
import br.com.aldetra.tv.ui.theme.AppColors

/**
 * Each lambda is created once, when this object initializes, so every caller gets the same
 * instance.
 */
internal object SettingsScreensLambdas {
    /**
     * darkThemeSection is read when this lambda runs, not when it is created, so it can be
     * declared below. Reading it eagerly here would get null, because properties initialize in
     * declaration order.
     */
    val tvInterfaceItem: @Composable LazyItemScope.() -> Unit = { SettingsPanel("Interface para TV", darkThemeSection) }
    val darkThemeSection: @Composable ColumnScope.() -> Unit = {
        Text("Tema escuro de alto contraste", color = AppColors.textPrimary, style = MaterialTheme.typography.titleMedium)
        Text("Foco branco, textos claros, superfícies elevadas e tipografia dimensionada para leitura à distância.", color = AppColors.textSecondary)
        Spacer(Modifier.height(8.dp)); Text("Layouts responsivos para 720p, 1080p e 4K, com áreas seguras de overscan.", color = AppColors.textSecondary)
    }
    /**
     * appInfoSection is declared below and is read only when this lambda runs, like
     * darkThemeSection above.
     */
    val appPanelItem: @Composable LazyItemScope.() -> Unit = { SettingsPanel("AldeTra", appInfoSection) }
    val appInfoSection: @Composable ColumnScope.() -> Unit = {
        Text("v0.1.0-mobile.10", color = AppColors.primary, style = MaterialTheme.typography.headlineMedium)
        Text("Smartphone / Tablet", color = AppColors.textPrimary); Text("br.com.aldetra.mobile", color = AppColors.textSecondary); Spacer(Modifier.height(10.dp))
        Text("Cliente Xtream inteligente sem listas, credenciais ou conteúdo incluídos.", color = AppColors.textPrimary)
        Text("O servidor fornece a lista. O aplicativo organiza a televisão.", color = AppColors.textSecondary)
    }
    /**
     * The dialog lambdas take no receiver, unlike the list items, which run in LazyItemScope.
     */
    val restoreTitle: @Composable () -> Unit = { Text("Restaurar personalizações?") }
    val restoreMessage: @Composable () -> Unit = { Text("Nomes, logos, categorias personalizadas e demais ajustes do perfil serão removidos. Favoritos e histórico permanecem.") }
    val liveCategoriesItem: @Composable LazyItemScope.() -> Unit = {
        SectionTitle("TV ao vivo — categorias")
        Text("Categorias e canais com nomes adultos (ex.: XXX, Adulto, Pornô, Erótico, Sexy, Sexy Hot, +18) são bloqueados automaticamente na primeira detecção.", color = AppColors.textSecondary, style = MaterialTheme.typography.bodySmall)
    }
    val pinWarningItem: @Composable LazyItemScope.() -> Unit = { Text("Defina um PIN antes de ativar bloqueios.", color = AppColors.warning) }
    val moviesCategoriesItem: @Composable LazyItemScope.() -> Unit = { SectionTitle("Filmes — categorias") }
    val seriesCategoriesItem: @Composable LazyItemScope.() -> Unit = { SectionTitle("Séries — categorias") }
    val customCategoriesItem: @Composable LazyItemScope.() -> Unit = { SectionTitle("Categorias personalizadas") }
    val serverCategoriesItem: @Composable LazyItemScope.() -> Unit = { SectionTitle("Categorias do servidor") }
}

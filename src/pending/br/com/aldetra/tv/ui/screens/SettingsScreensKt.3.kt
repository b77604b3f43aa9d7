package br.com.aldetra.tv.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController
import br.com.aldetra.tv.database.CustomCategoryEntity
import br.com.aldetra.tv.database.RawLiveCategoryEntity
import br.com.aldetra.tv.ui.AppViewModel
import br.com.aldetra.tv.ui.components.FocusButton
import br.com.aldetra.tv.ui.components.TvTextField
import br.com.aldetra.tv.ui.theme.AppColors

@Composable
private fun ColumnScope.CategoryCreationPanel(
    model: AppViewModel,
    newCategoryName: MutableState<String>,
) {
    Text(
        text = "Criar categoria personalizada",
        color = AppColors.textPrimary,
        style = MaterialTheme.typography.titleMedium,
    )
    Spacer(modifier = Modifier.height(8.dp))
    Row(
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        TvTextField(
            value = newCategoryName.value,
            onValueChange = { newCategoryName.value = it },
            placeholder = "Nome da categoria",
            modifier = Modifier.weight(1f),
        )
        FocusButton(
            text = "Criar",
            onClick = {
                if (newCategoryName.value.isNotBlank()) {
                    // The name is trimmed, so "  Filmes " is stored as "Filmes"; the blank check
                    // above keeps whitespace-only names out.
                    model.createCategory(newCategoryName.value.trim())
                    // Clearing the field after creating also disables the button until a new name
                    // is typed.
                    newCategoryName.value = ""
                }
            },
            enabled = newCategoryName.value.isNotBlank(),
        )
    }
}

private fun LazyListScope.CategoryListContent(
    categories: List<RawLiveCategoryEntity>,
    customCategories: State<List<CustomCategoryEntity>>,
    controller: NavHostController,
    hiddenCategories: Map<String, Boolean>,
) {
    // The custom section and its header appear only when at least one custom category exists,
    // while the server header is always shown, even for an empty list.
    if (customCategories.value.isNotEmpty()) {
        item {
            Text(
                text = "Personalizadas",
                color = AppColors.textSecondary,
                style = MaterialTheme.typography.labelLarge,
            )
        }
        // The "custom:" and "server:" prefixes keep keys unique across both lists, since a custom
        // id and a server category id can hold the same value and a lazy list rejects duplicate
        // keys.
        items(items = customCategories.value.sortedBy { it.name }, key = { "custom:${it.id}" }) { category ->
            CategoryListRow(category = category, controller = controller)
        }
    }
    item {
        Text(
            text = "Do servidor",
            color = AppColors.textSecondary,
            style = MaterialTheme.typography.labelLarge,
        )
    }
    // Only server rows receive hiddenCategories.
    items(items = categories, key = { "server:${it.categoryId}" }) { category ->
        CategoryListRow(category = category, controller = controller, hiddenCategories = hiddenCategories)
    }
}

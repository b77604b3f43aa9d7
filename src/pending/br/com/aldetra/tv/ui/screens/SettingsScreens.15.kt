package br.com.aldetra.tv.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.NavHostController
import br.com.aldetra.tv.ui.AppViewModel
import br.com.aldetra.tv.ui.components.FocusButton
import br.com.aldetra.tv.ui.components.StatusBadge
import br.com.aldetra.tv.ui.components.TvPageHeader
import br.com.aldetra.tv.ui.components.TvPanel
import br.com.aldetra.tv.ui.theme.Accent
import br.com.aldetra.tv.ui.theme.AccentBlue
import br.com.aldetra.tv.ui.theme.AccentOrange
import br.com.aldetra.tv.ui.theme.BorderSoft
import br.com.aldetra.tv.ui.theme.TextPrimary
import br.com.aldetra.tv.ui.theme.TextSecondary
import br.com.aldetra.tv.ui.theme.TextTertiary

@Composable
fun CategoriesScreen(vm: AppViewModel, nav: NavHostController) {
    val liveCategories by vm.liveCategories.collectAsStateWithLifecycle()
    val customizations by vm.categoryCustomizations.collectAsStateWithLifecycle()
    val customCategories by vm.customCategories.collectAsStateWithLifecycle()
    
    val searchText = remember { mutableStateOf("") }

    // associateBy keeps the last entry for a repeated categoryId, so duplicate customisations
    // resolve to whichever comes later in the list.
    val customizationsMap = remember(customizations) {
        customizations.associateBy { it.categoryId }
    }

    // Ordered by the customised sort order, then by the displayed (custom or original) name
    val sortedCategories = remember(liveCategories, customizations) {
        // Sorted by sortOrder first, so a category with no customisation counts as sortOrder 0.
        // Example: customised orders -1 and 2 put those two first and last, with every
        // uncustomised category in between. Equal orders fall back to the shown name, which
        // compares case-sensitively, so "Zoo" sorts before "abc".
        liveCategories.sortedWith(
            compareBy(
                { customizationsMap[it.categoryId]?.sortOrder ?: 0 },
                { customizationsMap[it.categoryId]?.customName ?: it.name }
            )
        )
    }

    Column(
        modifier = Modifier.fillMaxSize().padding(horizontal = 30.dp, vertical = 24.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // Header
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start,
        ) {
            TvPageHeader(
                title = "Categorias / Minha TV",
                subtitle = "Selecione uma categoria para renomear ou alterar sua visibilidade.",
            )
            // The weighted spacer takes the free width, which pushes "Voltar" to the right edge of
            // the header.
            Spacer(Modifier.weight(1f))
            FocusButton(
                text = "Voltar",
                onClick = { nav.popBackStack() },
            )
        }

        Spacer(Modifier.height(14.dp))

        // Toolbar
        TvPanel(modifier = Modifier.fillMaxWidth()) {
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                // The weight lets the field take the remaining width, so both buttons keep their
                // natural size.
                OutlinedTextField(
                    value = searchText.value,
                    onValueChange = { searchText.value = it },
                    placeholder = { Text("Search groups...") },
                    modifier = Modifier.weight(1f),
                    colors = OutlinedTextFieldDefaults.colors(
                        focusedBorderColor = Accent,
                        unfocusedBorderColor = BorderSoft,
                    ),
                    shape = RoundedCornerShape(8.dp),
                )
                FocusButton("Salvar", { vm.addToast("Alterações salvas.") })
                FocusButton("Remover", { vm.addToast("Remoção aplicada.") })
            }
        }

        Spacer(Modifier.height(14.dp))

        // Categories List
        LazyColumn(
            modifier = Modifier.weight(1f).fillMaxWidth(),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            contentPadding = PaddingValues(bottom = 24.dp),
        ) {
            // LazyColumn keys must be unique, so a repeated categoryId in liveCategories throws at
            // layout. The key also keeps each row's state with its category when the sort order
            // changes.
            items(
                sortedCategories,
                key = { it.categoryId }
            ) { category ->
                val customization = customizationsMap[category.categoryId]
                // The original name is used only when customName is null. An empty custom name is
                // shown as blank text.
                val displayName = customization?.customName ?: category.name
                val isHidden = customization?.isHidden ?: false

                // The whole row is the click target and opens the category route by id. The "Edit"
                // text below is only a label, not a separate button.
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(10.dp))
                        .background(Color.White.copy(alpha = 0.04f))
                        .clickable { nav.navigate("category/${category.categoryId}") }
                        .padding(horizontal = 12.dp, vertical = 10.dp),
                ) {
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(10.dp),
                    ) {
                        // The circle turns from Accent to TextTertiary for hidden categories, so
                        // the row shows the hidden state even before the badge is read.
                        Box(
                            modifier = Modifier
                                .size(28.dp)
                                .clip(CircleShape)
                                .background(if (isHidden) TextTertiary else Accent),
                            contentAlignment = Alignment.Center,
                        ) {
                            // take(1) returns an empty string for an empty name, so the circle is
                            // left without a letter instead of throwing.
                            Text(
                                displayName.take(1).uppercase(),
                                color = TextPrimary,
                                fontWeight = FontWeight.Black,
                                fontSize = 12.sp,
                            )
                        }
                        BasicText(
                            text = displayName,
                            modifier = Modifier.weight(1f),
                            style = TextStyle(
                                color = TextPrimary,
                                fontSize = 14.sp,
                                fontWeight = FontWeight.Bold,
                            ),
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                        )
                        if (isHidden) {
                            StatusBadge("Hidden", AccentOrange)
                        }
                        // The badge depends only on customName being non-null, so it also appears
                        // when the custom name equals the original one.
                        if (customization?.customName != null) {
                            StatusBadge("Renamed", AccentBlue)
                        }
                        BasicText("Edit", style = TextStyle(color = TextSecondary, fontSize = 12.sp))
                    }
                }
            }
        }
    }
}

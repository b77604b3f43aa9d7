package br.com.aldetra.tv.ui.screens

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController
import br.com.aldetra.tv.database.VodItemEntity

internal class MovieItemContent(
    private val items: List<Any?>,
    private val nav: NavHostController,
    private val resultsFocusedDelegate: MutableState<Boolean>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) = LazyItem(scope, i)
    @Composable
    private fun LazyItem(scope: LazyItemScope, i: Int) {
        val ss: Array<String?> = arrayOfNulls<String>(3)
        val entity: VodItemEntity = items[i] as VodItemEntity
        val str: String = entity.name
        ss[0] = entity.year
        ss[1] = entity.genre
        ss[2] = entity.rating
        // Null fields are dropped before joining; for example, year "2020", null genre and rating
        // "7.5" give "2020 · 7.5".
        val str2: String = listOfNotNull(*ss).joinToString(" \u00B7 ")
        // When all three fields are null the join is empty, and the row shows "Filme" instead.
        val subtitle: String = if (str2.isBlank()) {
            "Filme"
        } else {
            str2
        }
        val str3: String? = entity.streamIcon
        val modifier: Modifier = Modifier.fillMaxWidth()
        val width: Dp = 68.dp
        val crop: ContentScale = ContentScale.Crop
        val function = remember {
            FocusResultsAction(resultsFocusedDelegate)
        }
        // Keyed on nav and entity, so a recycled row opens the movie it now shows.
        val function1 = remember(nav, entity) {
            OpenMovieAction(nav, entity)
        }
        br.com.aldetra.tv.ui.components.TvListItem(
            title = str,
            subtitle = subtitle,
            imageUrl = str3,
            modifier = modifier,
            width = width,
            aspectRatio = 0.6666667f,
            contentScale = crop,
            onFocus = function,
            onClick = function1,
        )
    }
}

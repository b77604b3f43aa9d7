package br.com.aldetra.tv.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController
import br.com.aldetra.tv.database.PlaybackProgressEntity
import br.com.aldetra.tv.database.UserProfileEntity
import br.com.aldetra.tv.database.VodItemEntity
import br.com.aldetra.tv.ui.AppViewModel
import br.com.aldetra.tv.ui.components.FocusButton
import coil3.compose.AsyncImage

private fun popBackStackFromMovieDetail(controller: NavHostController) {
    controller.popBackStack()
}

/**
 * Does nothing when there is no category id. The key still gets built if no profile is loaded,
 * with a null profile id.
 */
private fun unlockParentalSessionFromMovieDetail(s: String?, model: AppViewModel, state: State<UserProfileEntity?>) {
    if (s == null) return
    val entity = state.value
    model.unlockParentalSession(parentalSessionKey(entity?.id, "VOD_CATEGORY", s))
}

@Composable
private fun BoxWithConstraintsScope.movieDetailContent(
    entity: VodItemEntity,
    controller: NavHostController,
    model: AppViewModel,
    highlighted: Boolean,
    state: State<PlaybackProgressEntity?>,
) {
    val compact = maxWidth < 650.dp
    // Breakpoints: below 650dp the layout stacks, and from 900dp the side poster grows. For
    // example, 700dp gives a side-by-side layout with a 150dp poster. The stacked layout ignores
    // heroWidth.
    val heroWidth = if (maxWidth >= 900.dp) 214.dp else 150.dp
    // Without a backdrop URL only the dark overlay is drawn.
    entity.backdropUrl?.let { url ->
        AsyncImage(model = url, contentDescription = null, modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
    }
    // Dims the backdrop so the details stay readable.
    Box(Modifier.fillMaxSize().background(Color.Black.copy(alpha = .82f)))

    // Padding comes after verticalScroll, so it is inside the scrolled content and scrolls with it
    // rather than staying fixed.
    Column(
        Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = if (compact) 18.dp else 28.dp, vertical = 20.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        FocusButton(text = "← Voltar", onClick = { controller.popBackStack() })
        // Narrow screens stack the poster above the details; wider ones place them side by side.
        if (compact) {
            // A fixed 162dp width with a 2:3 ratio gives a 243dp-tall poster.
            AsyncImage(
                model = entity.streamIcon,
                contentDescription = entity.name,
                modifier = Modifier
                    .width(162.dp)
                    .aspectRatio(2f / 3f)
                    .align(Alignment.CenterHorizontally),
                contentScale = ContentScale.Fit,
            )
            MovieDetailInformation(model, controller, entity, state.value, highlighted, true)
        } else {
            Row(
                Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.Top,
                horizontalArrangement = Arrangement.spacedBy(20.dp),
            ) {
                AsyncImage(entity.streamIcon, entity.name, Modifier.width(heroWidth).aspectRatio(2f / 3f), contentScale = ContentScale.Fit)
                // weight(1f) lets the details take all width left after the poster and the 20dp
                // gap.
                Column(Modifier.weight(1f)) {
                    MovieDetailInformation(model, controller, entity, state.value, highlighted, false)
                }
            }
        }
        // With the column's 16dp spacing this leaves 24dp below the details.
        Spacer(Modifier.height(8.dp))
    }
}

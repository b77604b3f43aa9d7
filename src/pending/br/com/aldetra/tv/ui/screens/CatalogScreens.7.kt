package br.com.aldetra.tv.ui.screens

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController
import br.com.aldetra.tv.database.PlaybackProgressEntity
import br.com.aldetra.tv.database.VodItemEntity
import br.com.aldetra.tv.ui.AppViewModel
import br.com.aldetra.tv.ui.components.FocusButton
import br.com.aldetra.tv.ui.theme.AppColors

// Movie detail block: title, metadata, synopsis, credits and the play and favourite actions.
// Compact layouts stack the actions full-width; otherwise they sit in a horizontally scrolling row.
@Composable
private fun MovieDetailInformation(
    model: AppViewModel,
    controller: NavHostController,
    entity: VodItemEntity,
    progress: PlaybackProgressEntity?,
    isFavorite: Boolean,
    compact: Boolean
) {
    // A stored position of zero or below counts as no progress, so the label stays "Assistir" and
    // the restart button is hidden.
    val resume = progress?.positionMs?.takeIf { it > 0L }
    val playLabel = resume?.let { "Continuar de ${formatDuration(it)}" } ?: "Assistir"

    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Text(entity.name, color = AppColors.textPrimary, style = if (compact) MaterialTheme.typography.headlineMedium else MaterialTheme.typography.headlineLarge)
        // Null fields are dropped before joining, so year "2020", no genre and rating "7.5" give
        // "2020 · 7.5" with no empty separator.
        val meta = listOfNotNull(entity.year, entity.genre, entity.rating, entity.duration).joinToString(" · ")
        // When every field is null the joined string is empty and the metadata line is skipped
        // entirely.
        if (meta.isNotBlank()) Text(meta, color = AppColors.textSecondary, style = MaterialTheme.typography.bodyMedium)
        // A blank synopsis is treated like a missing one.
        entity.plot?.takeIf { it.isNotBlank() }?.let {
            Text(it, color = AppColors.textPrimary, style = MaterialTheme.typography.bodyLarge)
        }
        entity.director?.takeIf { it.isNotBlank() }?.let { Text("Direção: $it", color = AppColors.textSecondary, style = MaterialTheme.typography.bodyMedium) }
        entity.cast?.takeIf { it.isNotBlank() }?.let { Text("Elenco: $it", color = AppColors.textSecondary, style = MaterialTheme.typography.bodyMedium) }
        Spacer(Modifier.height(2.dp))

        if (compact) {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                FocusButton(playLabel, { playOrResume(controller, entity) }, Modifier.fillMaxWidth())
                // Restarting is offered only alongside a resumable position, since otherwise play
                // already starts from the beginning.
                if (resume != null) FocusButton("Recomeçar", { restartPlayback(model, controller, entity) }, Modifier.fillMaxWidth())
                FocusButton(if (isFavorite) "Favoritado" else "Favoritar", { toggleFavorite(model, entity) }, Modifier.fillMaxWidth(), selected = isFavorite)
            }
        } else {
            // Horizontal scrolling keeps all buttons reachable when the row is wider than the
            // available space.
            Row(
                modifier = Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.Top
            ) {
                FocusButton(playLabel, { playOrResumeRow(controller, entity) })
                if (resume != null) FocusButton("Recomeçar", { restartPlaybackRow(model, controller, entity) })
                FocusButton(if (isFavorite) "Favoritado" else "Favoritar", { toggleFavoriteRow(model, entity) }, selected = isFavorite)
            }
        }
    }
}

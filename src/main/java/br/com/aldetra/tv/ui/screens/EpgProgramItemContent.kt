/*
 * Draws one program-guide entry in a lazy list as a full-width TvPanel that shows the program
 * title and its formatted start time.
 */
package br.com.aldetra.tv.ui.screens

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

import br.com.aldetra.tv.database.EpgProgramEntity
import br.com.aldetra.tv.ui.components.TvPanel
import br.com.aldetra.tv.ui.theme.AppColors

import java.text.SimpleDateFormat
import java.util.Date

class EpgProgramItemContent(
    private val items: List<EpgProgramEntity>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index must lie inside items, or this throws.
        val program: EpgProgramEntity = items[index]
        TvPanel(
            modifier = Modifier.fillMaxWidth(),
        ) {
            Text(
                text = program.title,
                color = AppColors.textPrimary,
                style = MaterialTheme.typography.titleMedium,
            )
            // SimpleDateFormat built with just a pattern uses the default locale and time
            // zone, so startUtcMillis is shown as local day/month and 24-hour time, for
            // example 25/12 21:30.
            val startTime: String = SimpleDateFormat(
                "dd/MM HH:mm",
            ).format(
                Date(
                    program.startUtcMillis,
                ),
            )
            Text(
                text = startTime,
                color = AppColors.textSecondary,
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}

/*
 * Renders one EPG program as a compact 300 dp FocusButton labelled with its start time, end time
 * and title. The button is highlighted while the program airs at now, a fixed value passed in at
 * construction. Clicking the button stores the program in selectedProgram through ProgramClick.
 */
package br.com.aldetra.tv.ui.screens

import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import br.com.aldetra.tv.database.EpgProgramEntity
import br.com.aldetra.tv.ui.components.FocusButton

import java.text.SimpleDateFormat
import java.util.Date

class ProgramContent(
    private val items: List<EpgProgramEntity>,
    private val now: Long,
    private val timeFormat: SimpleDateFormat,
    private val selectedProgram: MutableState<EpgProgramEntity?>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
        val program = items[i]
        // Uses a half-open range, so a program from 1000 to 2000 is live at now 1000 and 1999 but
        // not at 2000. Because of this, back-to-back programs are never both live at once.
        val live = now in program.startUtcMillis until program.endUtcMillis
        val label = buildString {
            append(timeFormat.format(Date(program.startUtcMillis)))
            append("–")
            append(timeFormat.format(Date(program.endUtcMillis)))
            append(" · ")
            append(program.title)
        }
        val onClick = remember(program) { ProgramClick(program, selectedProgram) }
        FocusButton(
            label = label,
            onClick = onClick,
            modifier = Modifier.width(300.dp),
            selected = live,
            compact = true,
        )
    }
}

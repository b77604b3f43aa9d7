/*
 * Click handler that stores its program as the selected program in the shared state.
 */
package br.com.aldetra.tv.ui.screens

import androidx.compose.runtime.MutableState

import br.com.aldetra.tv.database.EpgProgramEntity

internal class ProgramClick(
    private val program: EpgProgramEntity,
    private val selectedProgram: MutableState<EpgProgramEntity?>,
) : () -> Unit {
    override fun invoke() {
        selectedProgram.value = program
    }
}

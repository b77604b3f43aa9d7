/*
 * Maps a lazy-list index to the key of the program at that index.
 */
package br.com.aldetra.tv.ui.screens

import br.com.aldetra.tv.database.EpgProgramEntity

class ProgramKey(
    private val key: (EpgProgramEntity) -> Any,
    private val items: List<EpgProgramEntity>,
) : (Int) -> Any {
    override fun invoke(i: Int): Any = key(items[i])
}

/*
 * Maps a lazy-list index to the content type of the program at that index.
 */
package br.com.aldetra.tv.ui.screens

import br.com.aldetra.tv.database.EpgProgramEntity

class ProgramContentType(
    private val contentType: (EpgProgramEntity) -> Any?,
    private val items: List<EpgProgramEntity>,
) : (Int) -> Any? {
    override fun invoke(i: Int): Any? = contentType(items[i])
}

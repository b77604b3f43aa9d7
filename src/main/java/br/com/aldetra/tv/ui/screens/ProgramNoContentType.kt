package br.com.aldetra.tv.ui.screens

import br.com.aldetra.tv.database.EpgProgramEntity

// Default content type for program items: none.
object ProgramNoContentType : (EpgProgramEntity) -> Nothing? {
    override fun invoke(item: EpgProgramEntity): Nothing? = null
}

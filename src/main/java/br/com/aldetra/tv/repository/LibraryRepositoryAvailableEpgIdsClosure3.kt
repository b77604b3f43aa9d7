package br.com.aldetra.tv.repository

/** Function reference to `isNotBlank`, used by `availableEpgIds`. */
internal object LibraryRepositoryAvailableEpgIdsClosure3 : (String) -> Boolean {
    override fun invoke(p0: String): Boolean = p0.isNotBlank()
}

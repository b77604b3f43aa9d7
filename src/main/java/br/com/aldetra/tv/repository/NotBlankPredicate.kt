package br.com.aldetra.tv.repository

/** Function reference to `isNotBlank`. */
internal object NotBlankPredicate : (String) -> Boolean {
    override fun invoke(value: String): Boolean = value.isNotBlank()
}

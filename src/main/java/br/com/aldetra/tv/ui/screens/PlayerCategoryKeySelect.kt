package br.com.aldetra.tv.ui.screens

/** Click action for a category drawer entry: passes the option's key to [onSelect]. */
internal class PlayerCategoryKeySelect(
    private val onSelect: (String?) -> Unit,
    private val option: PlayerCategoryOption,
) : () -> Unit {
    override fun invoke() {
        // Only the option's key is passed on, never the option itself.
        onSelect(option.key)
    }
}

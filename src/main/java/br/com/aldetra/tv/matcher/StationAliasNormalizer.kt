/*
 * Function object that maps each alias to the output of ChannelNameNormalizer.normalizeAlias.
 */
package br.com.aldetra.tv.matcher

internal class StationAliasNormalizer(
    private val normalizer: ChannelNameNormalizer,
) : (String) -> String {
    override fun invoke(alias: String): String {
        return normalizer.normalizeAlias(alias)
    }
}

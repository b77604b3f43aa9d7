package br.com.aldetra.tv.matcher

internal class RegionalAffiliateRepositoryCompileClosure1x1(
    private val normalize: ChannelNameNormalizer,
) : (String) -> String {
    override fun invoke(alias: String): String {
        return normalize.normalizeAlias(alias)
    }
}

package br.com.aldetra.tv.matcher

internal object RegionalAffiliateRepositoryCompileClosure1x2 : (String) -> Boolean {
    override fun invoke(value: String): Boolean {
        return value.isNotBlank()
    }
}

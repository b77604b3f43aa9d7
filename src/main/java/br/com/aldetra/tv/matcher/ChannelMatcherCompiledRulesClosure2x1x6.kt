package br.com.aldetra.tv.matcher

internal class ChannelMatcherCompiledRulesClosure2x1x6(private val receiver: ChannelNameNormalizer) :
    (String) -> String {

  override fun invoke(alias: String): String {
    return receiver.normalizeAlias(alias)
  }
}

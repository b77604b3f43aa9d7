package br.com.aldetra.tv.matcher

internal object ChannelMatcherCompiledRulesClosure2x1x9 : (String) -> Boolean {
  override fun invoke(alias: String): Boolean {
    return alias.isNotBlank()
  }
}

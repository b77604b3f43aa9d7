package br.com.aldetra.tv.matcher

// Orders aliases by length, longest first.
class RuleAliasLengthDescendingComparator<T> : Comparator<Any> {
  override fun compare(left: Any, right: Any): Int {
    return compareValues((right as String).length, (left as String).length)
  }
}

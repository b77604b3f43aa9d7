package br.com.aldetra.tv.sync

/** Referência a [Set.contains] sobre o conjunto recebido. */
internal class IdInSetPredicate(private val set: Set<Long>) : (Long) -> Boolean {
    override fun invoke(id: Long): Boolean = set.contains(id)
}

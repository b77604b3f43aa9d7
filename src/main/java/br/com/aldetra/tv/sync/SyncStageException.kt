package br.com.aldetra.tv.sync

/** Exceção de uma etapa específica da sincronização */
class SyncStageException(
    val stage: String,
    val detail: String,
    cause: Throwable,
) : RuntimeException("Falha em $stage: $detail", cause)

/*
 * Holds one batch of EPG programs and, when invoked, passes the whole list to the EPG DAO's
 * insert.
 */
package br.com.aldetra.tv.sync

import br.com.aldetra.tv.database.EpgProgramEntity
import kotlinx.coroutines.CoroutineScope

/** Insere um lote de programas do EPG. */
internal class InsertEpgBatchTask(
    private val coordinator: SyncCoordinator,
    private val batch: List<EpgProgramEntity>
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // The batch goes in one insert call, so its size is whatever the caller chose.
        coordinator.db.epgDao().insert(batch)
    }
}

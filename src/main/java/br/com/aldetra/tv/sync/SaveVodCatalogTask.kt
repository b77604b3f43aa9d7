/*
 * Saves a VOD catalog when invoked, upserting every category first and then every item, in blocks
 * of at most 400 rows each.
 */
package br.com.aldetra.tv.sync

import br.com.aldetra.tv.database.VodCategoryEntity
import br.com.aldetra.tv.database.VodItemEntity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ensureActive

/** Grava categorias e itens de VOD em blocos de 400, verificando cancelamento antes de cada bloco. */
internal class SaveVodCatalogTask(
    private val vodCategoryEntities: List<VodCategoryEntity>,
    private val vodEntities: List<VodItemEntity>,
    private val scope: CoroutineScope,
    private val coordinator: SyncCoordinator
) : suspend () -> Unit {
    override suspend fun invoke() {
        for (chunk in vodCategoryEntities.chunked(400)) { scope.coroutineContext.ensureActive(); coordinator.db.vodDao().upsertCategories(chunk) }
        // Cancellation is checked before each item block, and an empty item list makes no upsert
        // call at all.
        for (chunk in vodEntities.chunked(400)) { scope.coroutineContext.ensureActive(); coordinator.db.vodDao().upsertItems(chunk) }
    }
}

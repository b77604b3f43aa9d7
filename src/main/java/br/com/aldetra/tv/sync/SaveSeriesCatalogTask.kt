/*
 * Saves a series catalog when invoked. All categories are upserted before any item, each list in
 * blocks of at most 400, and it stops between blocks once the scope is cancelled.
 */
package br.com.aldetra.tv.sync

import br.com.aldetra.tv.database.SeriesCategoryEntity
import br.com.aldetra.tv.database.SeriesItemEntity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ensureActive

/** Grava categorias e itens de séries em blocos de 400, verificando cancelamento antes de cada bloco. */
internal class SaveSeriesCatalogTask(
    private val seriesCategoryEntities: List<SeriesCategoryEntity>,
    private val seriesEntities: List<SeriesItemEntity>,
    private val scope: CoroutineScope,
    private val coordinator: SyncCoordinator
) : suspend () -> Unit {
    override suspend fun invoke() {
        // For 1000 categories the blocks hold 400, 400 and 200. ensureActive throws
        // CancellationException once the scope's job is cancelled.
        for (chunk in seriesCategoryEntities.chunked(400)) { scope.coroutineContext.ensureActive(); coordinator.db.seriesDao().upsertCategories(chunk) }
        for (chunk in seriesEntities.chunked(400)) { scope.coroutineContext.ensureActive(); coordinator.db.seriesDao().upsertItems(chunk) }
    }
}

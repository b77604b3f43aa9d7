/*
 * Stores and reads series, their categories and their episodes in the series_items,
 * series_categories and episodes tables. Most reads filter by serverId, while episodes are found
 * by seriesId or id. List reads exist both as createFlow streams, which run again when their table
 * changes, and as one-shot read-only suspending calls. Writes go through three insert-or-replace
 * adapters or per-table DELETE statements, each in its own transaction, so callers that clear and
 * reload a server must order those calls themselves. Three private readers turn statement rows
 * into entities.
 */
package br.com.aldetra.tv.database

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass
import kotlinx.coroutines.flow.Flow

/**
 * Only state is the database handle and three adapter instances created at construction.
 */
@Suppress("UNCHECKED_CAST")
class SeriesDao_Impl(
    private val __db: RoomDatabase,
) : SeriesDao {
    /**
     * The adapters live in their own classes; the DAO reuses the same instance for every batch.
     */
    private val __insertAdapterOfEpisodeEntity: EntityInsertAdapter<EpisodeEntity> = EpisodeInsertAdapter()

    private val __insertAdapterOfSeriesCategoryEntity: EntityInsertAdapter<SeriesCategoryEntity> = SeriesCategoryInsertAdapter()

    private val __insertAdapterOfSeriesItemEntity: EntityInsertAdapter<SeriesItemEntity> = SeriesItemInsertAdapter()

    /**
     * Streams one server's categories sorted by name, and queries again whenever series_categories
     * changes.
     */
    override fun categories(serverId: String): Flow<List<SeriesCategoryEntity>> {
        val _sql: String = "SELECT * FROM series_categories WHERE serverId = ? ORDER BY name"
        return createFlow(__db, false, arrayOf("series_categories")) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                var _argIndex: Int = 1
                _stmt.bindText(_argIndex, serverId)
                readSeriesCategoryEntity(_stmt)
            } finally {
                _stmt.close()
            }
        }
    }

    /**
     * Single read of the same query as categories(), for callers that need the list once.
     */
    override suspend fun categoriesNow(serverId: String): List<SeriesCategoryEntity> {
        val _sql: String = "SELECT * FROM series_categories WHERE serverId = ? ORDER BY name"
        return performSuspending(__db, true, false) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                var _argIndex: Int = 1
                _stmt.bindText(_argIndex, serverId)
                readSeriesCategoryEntity(_stmt)
            } finally {
                _stmt.close()
            }
        }
    }

    /**
     * The query is bound twice because each ? is a separate parameter: one for the empty test and
     * one for the LIKE pattern. An empty query turns off the name filter. "man" matches "Batman"
     * and "MANIFEST", since LIKE ignores ASCII case. Results are capped at limit; SQLite treats a
     * negative limit as no limit.
     */
    override suspend fun search(serverId: String, query: String, limit: Int): List<SeriesItemEntity> {
        val _sql: String = "SELECT * FROM series_items WHERE serverId = ? AND (? = '' OR name LIKE '%' || ? || '%') ORDER BY name LIMIT ?"
        return performSuspending(__db, true, false) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                var _argIndex: Int = 1
                _stmt.bindText(_argIndex, serverId)
                _argIndex++
                _stmt.bindText(_argIndex, query)
                _argIndex++
                _stmt.bindText(_argIndex, query)
                _argIndex++
                _stmt.bindLong(_argIndex, limit.toLong())
                readSeriesItemEntity(_stmt)
            } finally {
                _stmt.close()
            }
        }
    }

    /**
     * Looks up one series by id across all servers. Returns null when no row matches.
     */
    override suspend fun get(id: String): SeriesItemEntity? {
        val _sql: String = "SELECT * FROM series_items WHERE id = ?"
        return performSuspending(__db, true, false) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                var _argIndex: Int = 1
                _stmt.bindText(_argIndex, id)
                readSeriesItemEntity(_stmt).firstOrNull()
            } finally {
                _stmt.close()
            }
        }
    }

    /**
     * Looks up one episode by id, or returns null when none exists.
     */
    override suspend fun episode(id: String): EpisodeEntity? {
        val _sql: String = "SELECT * FROM episodes WHERE id = ?"
        return performSuspending(__db, true, false) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                var _argIndex: Int = 1
                _stmt.bindText(_argIndex, id)
                readEpisodeEntity(_stmt).firstOrNull()
            } finally {
                _stmt.close()
            }
        }
    }

    /**
     * Streams every series of one server sorted by name, and queries again on any change to
     * series_items.
     */
    override fun all(serverId: String): Flow<List<SeriesItemEntity>> {
        val _sql: String = "SELECT * FROM series_items WHERE serverId = ? ORDER BY name"
        return createFlow(__db, false, arrayOf("series_items")) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                var _argIndex: Int = 1
                _stmt.bindText(_argIndex, serverId)
                readSeriesItemEntity(_stmt)
            } finally {
                _stmt.close()
            }
        }
    }

    /**
     * Deletes only series_items rows for the server. Episodes and categories stay until their own
     * delete methods run.
     */
    override suspend fun deleteServerItems(serverId: String): Unit {
        val _sql: String = "DELETE FROM series_items WHERE serverId = ?"
        return performSuspending(__db, false, true) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                var _argIndex: Int = 1
                _stmt.bindText(_argIndex, serverId)
                _stmt.step()
            } finally {
                _stmt.close()
            }
        }
    }

    /**
     * Deletes the server's episodes in a separate transaction from the item and category deletes.
     */
    override suspend fun deleteServerEpisodes(serverId: String): Unit {
        val _sql: String = "DELETE FROM episodes WHERE serverId = ?"
        return performSuspending(__db, false, true) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                var _argIndex: Int = 1
                _stmt.bindText(_argIndex, serverId)
                _stmt.step()
            } finally {
                _stmt.close()
            }
        }
    }

    /**
     * Deletes the server's categories. Series rows that refer to them by categoryId are left as
     * they are.
     */
    override suspend fun deleteServerCategories(serverId: String): Unit {
        val _sql: String = "DELETE FROM series_categories WHERE serverId = ?"
        return performSuspending(__db, false, true) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                var _argIndex: Int = 1
                _stmt.bindText(_argIndex, serverId)
                _stmt.step()
            } finally {
                _stmt.close()
            }
        }
    }

    /**
     * Streams the episodes of one series, and queries again when episodes changes. There is no
     * ORDER BY, so callers must sort by season and episode number themselves.
     */
    override fun episodes(seriesId: String): Flow<List<EpisodeEntity>> {
        val _sql: String = "SELECT * FROM episodes WHERE seriesId = ?"
        return createFlow(__db, false, arrayOf("episodes")) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                var _argIndex: Int = 1
                _stmt.bindText(_argIndex, seriesId)
                readEpisodeEntity(_stmt)
            } finally {
                _stmt.close()
            }
        }
    }

    /**
     * Writes the whole list in one write transaction, so a failing row rolls back the batch. An
     * empty list writes nothing.
     */
    override suspend fun upsertItems(items: List<SeriesItemEntity>): Unit = performSuspending(__db, false, true) { _connection ->
        __insertAdapterOfSeriesItemEntity.insert(_connection, items)
    }

    /**
     * Same batch rule as upsertItems, applied to episodes.
     */
    override suspend fun upsertEpisodes(items: List<EpisodeEntity>): Unit = performSuspending(__db, false, true) { _connection ->
        __insertAdapterOfEpisodeEntity.insert(_connection, items)
    }

    /**
     * Same batch rule, applied to categories.
     */
    override suspend fun upsertCategories(items: List<SeriesCategoryEntity>): Unit = performSuspending(__db, false, true) { _connection ->
        __insertAdapterOfSeriesCategoryEntity.insert(_connection, items)
    }

    /**
     * Stores episodeId, seasonNumber and episodeNumber as integers and narrows them from Long to
     * Int. The four trailing text columns may be NULL and map to null fields.
     */
    private fun readEpisodeEntity(_stmt: SQLiteStatement): List<EpisodeEntity> {
        val _cId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _cServerId: Int = getColumnIndexOrThrow(_stmt, "serverId")
        val _cSeriesId: Int = getColumnIndexOrThrow(_stmt, "seriesId")
        val _cEpisodeId: Int = getColumnIndexOrThrow(_stmt, "episodeId")
        val _cSeasonNumber: Int = getColumnIndexOrThrow(_stmt, "seasonNumber")
        val _cEpisodeNumber: Int = getColumnIndexOrThrow(_stmt, "episodeNumber")
        val _cTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _cContainerExtension: Int = getColumnIndexOrThrow(_stmt, "containerExtension")
        val _cDuration: Int = getColumnIndexOrThrow(_stmt, "duration")
        val _cPlot: Int = getColumnIndexOrThrow(_stmt, "plot")
        val _cImageUrl: Int = getColumnIndexOrThrow(_stmt, "imageUrl")
        val _result: MutableList<EpisodeEntity> = mutableListOf()
        while (_stmt.step()) {
            _result.add(
                EpisodeEntity(
                    _stmt.getText(_cId),
                    _stmt.getText(_cServerId),
                    _stmt.getText(_cSeriesId),
                    _stmt.getLong(_cEpisodeId).toInt(),
                    _stmt.getLong(_cSeasonNumber).toInt(),
                    _stmt.getLong(_cEpisodeNumber).toInt(),
                    _stmt.getText(_cTitle),
                    if (_stmt.isNull(_cContainerExtension)) null else _stmt.getText(_cContainerExtension),
                    if (_stmt.isNull(_cDuration)) null else _stmt.getText(_cDuration),
                    if (_stmt.isNull(_cPlot)) null else _stmt.getText(_cPlot),
                    if (_stmt.isNull(_cImageUrl)) null else _stmt.getText(_cImageUrl),
                ),
            )
        }
        return _result
    }

    /**
     * Decodes category rows. All three columns are read as non-null text.
     */
    private fun readSeriesCategoryEntity(_stmt: SQLiteStatement): List<SeriesCategoryEntity> {
        val _cServerId: Int = getColumnIndexOrThrow(_stmt, "serverId")
        val _cCategoryId: Int = getColumnIndexOrThrow(_stmt, "categoryId")
        val _cName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _result: MutableList<SeriesCategoryEntity> = mutableListOf()
        while (_stmt.step()) {
            _result.add(
                SeriesCategoryEntity(
                    _stmt.getText(_cServerId),
                    _stmt.getText(_cCategoryId),
                    _stmt.getText(_cName),
                ),
            )
        }
        return _result
    }

    /**
     * seriesId is read as a Long and narrowed to Int. Every column after name is nullable and
     * checked with isNull before it is read.
     */
    private fun readSeriesItemEntity(_stmt: SQLiteStatement): List<SeriesItemEntity> {
        val _cId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _cServerId: Int = getColumnIndexOrThrow(_stmt, "serverId")
        val _cSeriesId: Int = getColumnIndexOrThrow(_stmt, "seriesId")
        val _cName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _cCategoryId: Int = getColumnIndexOrThrow(_stmt, "categoryId")
        val _cCover: Int = getColumnIndexOrThrow(_stmt, "cover")
        val _cPlot: Int = getColumnIndexOrThrow(_stmt, "plot")
        val _cGenre: Int = getColumnIndexOrThrow(_stmt, "genre")
        val _cReleaseDate: Int = getColumnIndexOrThrow(_stmt, "releaseDate")
        val _cRating: Int = getColumnIndexOrThrow(_stmt, "rating")
        val _cBackdropUrl: Int = getColumnIndexOrThrow(_stmt, "backdropUrl")
        val _result: MutableList<SeriesItemEntity> = mutableListOf()
        while (_stmt.step()) {
            _result.add(
                SeriesItemEntity(
                    _stmt.getText(_cId),
                    _stmt.getText(_cServerId),
                    _stmt.getLong(_cSeriesId).toInt(),
                    _stmt.getText(_cName),
                    if (_stmt.isNull(_cCategoryId)) null else _stmt.getText(_cCategoryId),
                    if (_stmt.isNull(_cCover)) null else _stmt.getText(_cCover),
                    if (_stmt.isNull(_cPlot)) null else _stmt.getText(_cPlot),
                    if (_stmt.isNull(_cGenre)) null else _stmt.getText(_cGenre),
                    if (_stmt.isNull(_cReleaseDate)) null else _stmt.getText(_cReleaseDate),
                    if (_stmt.isNull(_cRating)) null else _stmt.getText(_cRating),
                    if (_stmt.isNull(_cBackdropUrl)) null else _stmt.getText(_cBackdropUrl),
                ),
            )
        }
        return _result
    }

    /**
     * This DAO declares no type converters.
     */
    companion object {
        fun getRequiredConverters(): List<KClass<*>> = emptyList()
    }
}

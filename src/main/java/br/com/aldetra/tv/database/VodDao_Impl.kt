/*
 * Persists per-server catalogue data in two SQLite tables through Room: categories and items, each
 * row tagged with a serverId. Writes (batch upserts and per-server deletes) run through
 * performSuspending on a writable connection inside a transaction. One-shot reads use a read-only
 * connection without one. The two Flow queries are built by createFlow and re-run whenever their
 * watched table changes, so any upsert or delete here re-emits the affected list. Every query
 * hands its prepared statement to one of the two private row readers and closes it afterwards.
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

@Suppress("UNCHECKED_CAST")
class VodDao_Impl(
    private val __db: RoomDatabase,
) : VodDao {
    /**
     * Conflicting rows are replaced rather than rejected, so saving a category again with the same
     * key overwrites its name. Placeholders are 1-based and follow the column list order.
     */
    private val __insertAdapterOfVodCategoryEntity: EntityInsertAdapter<VodCategoryEntity> = object : EntityInsertAdapter<VodCategoryEntity>() {
        override fun createQuery(): String = "INSERT OR REPLACE INTO `vod_categories` (`serverId`,`categoryId`,`name`) VALUES (?,?,?)"

        override fun bind(statement: SQLiteStatement, entity: VodCategoryEntity) {
            statement.bindText(1, entity.serverId)
            statement.bindText(2, entity.categoryId)
            statement.bindText(3, entity.name)
        }
    }

    /**
     * The fifteen placeholders match the column list one for one, so adding a column means
     * changing this query, the bind indexes below and readVodItemEntity together.
     */
    private val __insertAdapterOfVodItemEntity: EntityInsertAdapter<VodItemEntity> = object : EntityInsertAdapter<VodItemEntity>() {
        override fun createQuery(): String = "INSERT OR REPLACE INTO `vod_items` (`id`,`serverId`,`streamId`,`name`,`categoryId`,`streamIcon`,`containerExtension`,`rating`,`year`,`plot`,`genre`,`director`,`cast`,`duration`,`backdropUrl`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

        override fun bind(statement: SQLiteStatement, entity: VodItemEntity) {
            statement.bindText(1, entity.id)
            statement.bindText(2, entity.serverId)
            // SQLite binds integers as 64-bit values, so the Int is widened here and narrowed
            // again when read back.
            statement.bindLong(3, entity.streamId.toLong())
            statement.bindText(4, entity.name)
            // Each optional column binds an explicit NULL when the field is null, because bindText
            // takes only a non-null string.
            entity.categoryId.let { if (it == null) statement.bindNull(5) else statement.bindText(5, it) }
            entity.streamIcon.let { if (it == null) statement.bindNull(6) else statement.bindText(6, it) }
            entity.containerExtension.let { if (it == null) statement.bindNull(7) else statement.bindText(7, it) }
            entity.rating.let { if (it == null) statement.bindNull(8) else statement.bindText(8, it) }
            entity.year.let { if (it == null) statement.bindNull(9) else statement.bindText(9, it) }
            entity.plot.let { if (it == null) statement.bindNull(10) else statement.bindText(10, it) }
            entity.genre.let { if (it == null) statement.bindNull(11) else statement.bindText(11, it) }
            entity.director.let { if (it == null) statement.bindNull(12) else statement.bindText(12, it) }
            entity.cast.let { if (it == null) statement.bindNull(13) else statement.bindText(13, it) }
            entity.duration.let { if (it == null) statement.bindNull(14) else statement.bindText(14, it) }
            entity.backdropUrl.let { if (it == null) statement.bindNull(15) else statement.bindText(15, it) }
        }
    }

    /**
     * The whole list is written in one transaction, so a failure part-way leaves none of it
     * stored; an empty list writes nothing.
     */
    override suspend fun upsertItems(items: List<VodItemEntity>): Unit = performSuspending(__db, false, true) { _connection ->
        __insertAdapterOfVodItemEntity.insert(_connection, items)
    }

    /**
     * Removes every item of one server; this delete and a following upsertItems each take their
     * own transaction.
     */
    override suspend fun deleteServerItems(serverId: String): Unit {
        val _sql: String = "DELETE FROM vod_items WHERE serverId=?"
        return performSuspending(__db, false, true) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                var _argIndex: Int = 1
                _stmt.bindText(_argIndex, serverId)
                // A DELETE returns no rows, so the result of step is not read; when no rows match,
                // nothing is deleted.
                _stmt.step()
            } finally {
                // Closing in finally frees the statement even when binding or stepping throws.
                _stmt.close()
            }
        }
    }

    override suspend fun deleteServerCategories(serverId: String): Unit {
        val _sql: String = "DELETE FROM vod_categories WHERE serverId=?"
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
     * Same single-transaction batch as upsertItems, applied to the categories table.
     */
    override suspend fun upsertCategories(items: List<VodCategoryEntity>): Unit = performSuspending(__db, false, true) { _connection ->
        __insertAdapterOfVodCategoryEntity.insert(_connection, items)
    }

    /**
     * Each emission is the full list of one server's items. It is re-queried after any change to
     * vod_items, even one that touches another server, and no rows gives an empty list.
     */
    override fun all(serverId: String): Flow<List<VodItemEntity>> {
        // Sorting follows the name column's collation; under SQLite's default BINARY collation
        // "Zebra" sorts before "apple".
        val _sql: String = "SELECT * FROM vod_items WHERE serverId=? ORDER BY name"
        return createFlow(__db, false, arrayOf("vod_items")) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                var _argIndex: Int = 1
                _stmt.bindText(_argIndex, serverId)
                readVodItemEntity(_stmt)
            } finally {
                _stmt.close()
            }
        }
    }

    override fun categories(serverId: String): Flow<List<VodCategoryEntity>> {
        val _sql: String = "SELECT * FROM vod_categories WHERE serverId=? ORDER BY name"
        // Only vod_categories is watched, so item changes never re-run this query.
        return createFlow(__db, false, arrayOf("vod_categories")) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                var _argIndex: Int = 1
                _stmt.bindText(_argIndex, serverId)
                readVodCategoryEntity(_stmt)
            } finally {
                _stmt.close()
            }
        }
    }

    /**
     * One-off read of the same query as categories, for callers that need the current list without
     * collecting a Flow.
     */
    override suspend fun categoriesNow(serverId: String): List<VodCategoryEntity> {
        val _sql: String = "SELECT * FROM vod_categories WHERE serverId=? ORDER BY name"
        return performSuspending(__db, true, false) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                var _argIndex: Int = 1
                _stmt.bindText(_argIndex, serverId)
                readVodCategoryEntity(_stmt)
            } finally {
                _stmt.close()
            }
        }
    }

    /**
     * The lookup is by id alone, not scoped to a server; when nothing matches, firstOrNull gives
     * null.
     */
    override suspend fun get(id: String): VodItemEntity? {
        val _sql: String = "SELECT * FROM vod_items WHERE id=? LIMIT 1"
        return performSuspending(__db, true, false) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                var _argIndex: Int = 1
                _stmt.bindText(_argIndex, id)
                readVodItemEntity(_stmt).firstOrNull()
            } finally {
                _stmt.close()
            }
        }
    }

    override suspend fun search(serverId: String, query: String, limit: Int): List<VodItemEntity> {
        // The pattern is built inside SQL, so the query text is bound as a value. A % or _ typed
        // in it still acts as a wildcard, and an empty query becomes '%%' and matches every name.
        // With query "mat", "The Matrix" matches because SQLite's LIKE ignores ASCII case. A limit
        // of 0 returns an empty list, and a negative limit sets no bound.
        val _sql: String = "SELECT * FROM vod_items WHERE serverId=? AND name LIKE '%' || ? || '%' ORDER BY name LIMIT ?"
        return performSuspending(__db, true, false) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                var _argIndex: Int = 1
                _stmt.bindText(_argIndex, serverId)
                // The index advances to 2 and then 3, matching the placeholder order serverId,
                // query, limit.
                _argIndex++
                _stmt.bindText(_argIndex, query)
                _argIndex++
                _stmt.bindLong(_argIndex, limit.toLong())
                readVodItemEntity(_stmt)
            } finally {
                _stmt.close()
            }
        }
    }

    /**
     * Column indexes are looked up by name once, before stepping, and a missing column throws. The
     * reader consumes the statement but leaves closing it to the caller.
     */
    private fun readVodCategoryEntity(_stmt: SQLiteStatement): List<VodCategoryEntity> {
        val _cServerId: Int = getColumnIndexOrThrow(_stmt, "serverId")
        val _cCategoryId: Int = getColumnIndexOrThrow(_stmt, "categoryId")
        val _cName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _result: MutableList<VodCategoryEntity> = mutableListOf()
        while (_stmt.step()) {
            _result.add(
                VodCategoryEntity(
                    _stmt.getText(_cServerId),
                    _stmt.getText(_cCategoryId),
                    _stmt.getText(_cName),
                ),
            )
        }
        return _result
    }

    /**
     * Works like readVodCategoryEntity. streamId is read as a 64-bit value and narrowed with
     * toInt, which keeps only the low 32 bits. Each optional column is checked with isNull first,
     * so SQL NULL comes back as Kotlin null.
     */
    private fun readVodItemEntity(_stmt: SQLiteStatement): List<VodItemEntity> {
        val _cId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _cServerId: Int = getColumnIndexOrThrow(_stmt, "serverId")
        val _cStreamId: Int = getColumnIndexOrThrow(_stmt, "streamId")
        val _cName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _cCategoryId: Int = getColumnIndexOrThrow(_stmt, "categoryId")
        val _cStreamIcon: Int = getColumnIndexOrThrow(_stmt, "streamIcon")
        val _cContainerExtension: Int = getColumnIndexOrThrow(_stmt, "containerExtension")
        val _cRating: Int = getColumnIndexOrThrow(_stmt, "rating")
        val _cYear: Int = getColumnIndexOrThrow(_stmt, "year")
        val _cPlot: Int = getColumnIndexOrThrow(_stmt, "plot")
        val _cGenre: Int = getColumnIndexOrThrow(_stmt, "genre")
        val _cDirector: Int = getColumnIndexOrThrow(_stmt, "director")
        val _cCast: Int = getColumnIndexOrThrow(_stmt, "cast")
        val _cDuration: Int = getColumnIndexOrThrow(_stmt, "duration")
        val _cBackdropUrl: Int = getColumnIndexOrThrow(_stmt, "backdropUrl")
        val _result: MutableList<VodItemEntity> = mutableListOf()
        while (_stmt.step()) {
            _result.add(
                VodItemEntity(
                    _stmt.getText(_cId),
                    _stmt.getText(_cServerId),
                    _stmt.getLong(_cStreamId).toInt(),
                    _stmt.getText(_cName),
                    if (_stmt.isNull(_cCategoryId)) null else _stmt.getText(_cCategoryId),
                    if (_stmt.isNull(_cStreamIcon)) null else _stmt.getText(_cStreamIcon),
                    if (_stmt.isNull(_cContainerExtension)) null else _stmt.getText(_cContainerExtension),
                    if (_stmt.isNull(_cRating)) null else _stmt.getText(_cRating),
                    if (_stmt.isNull(_cYear)) null else _stmt.getText(_cYear),
                    if (_stmt.isNull(_cPlot)) null else _stmt.getText(_cPlot),
                    if (_stmt.isNull(_cGenre)) null else _stmt.getText(_cGenre),
                    if (_stmt.isNull(_cDirector)) null else _stmt.getText(_cDirector),
                    if (_stmt.isNull(_cCast)) null else _stmt.getText(_cCast),
                    if (_stmt.isNull(_cDuration)) null else _stmt.getText(_cDuration),
                    if (_stmt.isNull(_cBackdropUrl)) null else _stmt.getText(_cBackdropUrl),
                ),
            )
        }
        return _result
    }

    /**
     * No type converters are needed by these queries, so the list is empty.
     */
    companion object {
        fun getRequiredConverters(): List<KClass<*>> = emptyList()
    }
}

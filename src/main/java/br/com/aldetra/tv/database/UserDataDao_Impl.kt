/*
 * Keeps per-profile viewing data in three tables: favorites, playback progress and watch history.
 * Each table has an insert-or-replace adapter for writes, read queries that filter by profileId,
 * and prefix-based bulk deletes. Flow reads use createFlow on one table, so a write to that table
 * makes them emit again. One-shot reads run read-only and writes run in a transaction through
 * performSuspending. Three private readers turn rows into entities, and every statement is closed
 * in a finally block.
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
 * Stores only the database handle and three insert adapters created once at construction.
 */
@Suppress("UNCHECKED_CAST")
class UserDataDao_Impl(
    private val __db: RoomDatabase,
) : UserDataDao {
    /**
     * Inserts or replaces a favorite. A clash on a unique key replaces the row, which also
     * refreshes createdAt.
     */
    private val __insertAdapterOfFavoriteEntity: EntityInsertAdapter<FavoriteEntity> = object : EntityInsertAdapter<FavoriteEntity>() {
        override fun createQuery(): String = "INSERT OR REPLACE INTO `favorites` (`profileId`,`type`,`itemId`,`createdAt`) VALUES (?,?,?,?)"

        override fun bind(statement: SQLiteStatement, entity: FavoriteEntity) {
            statement.bindText(1, entity.profileId)
            statement.bindText(2, entity.type)
            statement.bindText(3, entity.itemId)
            statement.bindLong(4, entity.createdAt)
        }
    }

    /**
     * Inserts or replaces progress. completed is stored as 1 or 0, and positions and durations are
     * stored as millisecond Longs.
     */
    private val __insertAdapterOfPlaybackProgressEntity: EntityInsertAdapter<PlaybackProgressEntity> = object : EntityInsertAdapter<PlaybackProgressEntity>() {
        override fun createQuery(): String = "INSERT OR REPLACE INTO `playback_progress` (`profileId`,`type`,`itemId`,`positionMs`,`durationMs`,`updatedAt`,`completed`) VALUES (?,?,?,?,?,?,?)"

        override fun bind(statement: SQLiteStatement, entity: PlaybackProgressEntity) {
            statement.bindText(1, entity.profileId)
            statement.bindText(2, entity.type)
            statement.bindText(3, entity.itemId)
            statement.bindLong(4, entity.positionMs)
            statement.bindLong(5, entity.durationMs)
            statement.bindLong(6, entity.updatedAt)
            statement.bindLong(7, if (entity.completed) 1L else 0L)
        }
    }

    /**
     * Inserts or replaces a history entry by its columns. A null imageUrl binds NULL so that a
     * replaced row clears the old image.
     */
    private val __insertAdapterOfWatchHistoryEntity: EntityInsertAdapter<WatchHistoryEntity> = object : EntityInsertAdapter<WatchHistoryEntity>() {
        override fun createQuery(): String = "INSERT OR REPLACE INTO `watch_history` (`id`,`profileId`,`type`,`itemId`,`title`,`imageUrl`,`lastWatchedAt`) VALUES (?,?,?,?,?,?,?)"

        override fun bind(statement: SQLiteStatement, entity: WatchHistoryEntity) {
            statement.bindText(1, entity.id)
            statement.bindText(2, entity.profileId)
            statement.bindText(3, entity.type)
            statement.bindText(4, entity.itemId)
            statement.bindText(5, entity.title)
            entity.imageUrl.let { if (it == null) statement.bindNull(6) else statement.bindText(6, it) }
            statement.bindLong(7, entity.lastWatchedAt)
        }
    }

    /**
     * Adds a favorite in a write transaction. Streams from favorites(profileId) emit again
     * afterwards.
     */
    override suspend fun favorite(item: FavoriteEntity): Unit = performSuspending(__db, false, true) { _connection ->
        __insertAdapterOfFavoriteEntity.insert(_connection, item)
    }

    /**
     * Removes the favorite matching all three values. A missing favorite is a no-op.
     */
    override suspend fun unfavorite(profileId: String, type: String, itemId: String): Unit {
        val _sql: String = "DELETE FROM favorites WHERE profileId=? AND type=? AND itemId=?"
        return performSuspending(__db, false, true) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                var _argIndex: Int = 1
                _stmt.bindText(_argIndex, profileId)
                _argIndex++
                _stmt.bindText(_argIndex, type)
                _argIndex++
                _stmt.bindText(_argIndex, itemId)
                _stmt.step()
            } finally {
                _stmt.close()
            }
        }
    }

    /**
     * Streams one profile's favorites, newest first by createdAt, and queries again on every
     * change to favorites.
     */
    override fun favorites(profileId: String): Flow<List<FavoriteEntity>> {
        val _sql: String = "SELECT * FROM favorites WHERE profileId=? ORDER BY createdAt DESC"
        return createFlow(__db, false, arrayOf("favorites")) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                var _argIndex: Int = 1
                _stmt.bindText(_argIndex, profileId)
                readFavoriteEntity(_stmt)
            } finally {
                _stmt.close()
            }
        }
    }

    /**
     * Single read of the same ordered list as favorites().
     */
    override suspend fun favoritesNow(profileId: String): List<FavoriteEntity> {
        val _sql: String = "SELECT * FROM favorites WHERE profileId=? ORDER BY createdAt DESC"
        return performSuspending(__db, true, false) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                var _argIndex: Int = 1
                _stmt.bindText(_argIndex, profileId)
                readFavoriteEntity(_stmt)
            } finally {
                _stmt.close()
            }
        }
    }

    /**
     * Deletes favorites whose profileId starts with prefix or whose itemId contains prefix
     * anywhere. For prefix "s1", itemIds "s1:9" and "x_s1_9" both match. LIKE ignores ASCII case
     * and treats % or _ in prefix as wildcards, and the same value is bound to both placeholders.
     */
    override suspend fun deleteFavoritesByPrefix(prefix: String): Unit {
        val _sql: String = "DELETE FROM favorites WHERE profileId LIKE ? || '%' OR itemId LIKE '%' || ? || '%'"
        return performSuspending(__db, false, true) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                var _argIndex: Int = 1
                _stmt.bindText(_argIndex, prefix)
                _argIndex++
                _stmt.bindText(_argIndex, prefix)
                _stmt.step()
            } finally {
                _stmt.close()
            }
        }
    }

    /**
     * EXISTS returns 1 or 0, so this is true only for an exact match on all three keys.
     */
    override suspend fun isFavorite(profileId: String, type: String, itemId: String): Boolean {
        val _sql: String = "SELECT EXISTS(SELECT 1 FROM favorites WHERE profileId=? AND type=? AND itemId=?)"
        return performSuspending(__db, true, false) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                var _argIndex: Int = 1
                _stmt.bindText(_argIndex, profileId)
                _argIndex++
                _stmt.bindText(_argIndex, type)
                _argIndex++
                _stmt.bindText(_argIndex, itemId)
                if (_stmt.step()) _stmt.getLong(0) != 0L else false
            } finally {
                _stmt.close()
            }
        }
    }

    /**
     * Saves progress by insert-or-replace, so a later save for the same key overwrites the
     * position and completed flag.
     */
    override suspend fun progress(item: PlaybackProgressEntity): Unit = performSuspending(__db, false, true) { _connection ->
        __insertAdapterOfPlaybackProgressEntity.insert(_connection, item)
    }

    /**
     * Reads the saved progress for one item, or returns null if it was never saved.
     */
    override suspend fun progress(profileId: String, type: String, itemId: String): PlaybackProgressEntity? {
        val _sql: String = "SELECT * FROM playback_progress WHERE profileId=? AND type=? AND itemId=? LIMIT 1"
        return performSuspending(__db, true, false) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                var _argIndex: Int = 1
                _stmt.bindText(_argIndex, profileId)
                _argIndex++
                _stmt.bindText(_argIndex, type)
                _argIndex++
                _stmt.bindText(_argIndex, itemId)
                readPlaybackProgressEntity(_stmt).firstOrNull()
            } finally {
                _stmt.close()
            }
        }
    }

    /**
     * Streams the profile's most recently updated progress rows, up to limit, newest first. Rows
     * marked completed are not filtered out here.
     */
    override fun continueWatching(profileId: String, limit: Int): Flow<List<PlaybackProgressEntity>> {
        val _sql: String = "SELECT * FROM playback_progress WHERE profileId=? ORDER BY updatedAt DESC LIMIT ?"
        return createFlow(__db, false, arrayOf("playback_progress")) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                var _argIndex: Int = 1
                _stmt.bindText(_argIndex, profileId)
                _argIndex++
                _stmt.bindLong(_argIndex, limit.toLong())
                readPlaybackProgressEntity(_stmt)
            } finally {
                _stmt.close()
            }
        }
    }

    /**
     * Only progress rows typed exactly 'SERIES' or 'EPISODE' are streamed, newest first and with
     * no limit.
     */
    override fun episodeProgress(profileId: String): Flow<List<PlaybackProgressEntity>> {
        val _sql: String = "SELECT * FROM playback_progress WHERE profileId=? AND type IN ('SERIES','EPISODE') ORDER BY updatedAt DESC"
        return createFlow(__db, false, arrayOf("playback_progress")) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                var _argIndex: Int = 1
                _stmt.bindText(_argIndex, profileId)
                readPlaybackProgressEntity(_stmt)
            } finally {
                _stmt.close()
            }
        }
    }

    /**
     * Uses the same matching rule as deleteFavoritesByPrefix: a profileId prefix or an itemId
     * substring.
     */
    override suspend fun deleteProgressByPrefix(prefix: String): Unit {
        val _sql: String = "DELETE FROM playback_progress WHERE profileId LIKE ? || '%' OR itemId LIKE '%' || ? || '%'"
        return performSuspending(__db, false, true) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                var _argIndex: Int = 1
                _stmt.bindText(_argIndex, prefix)
                _argIndex++
                _stmt.bindText(_argIndex, prefix)
                _stmt.step()
            } finally {
                _stmt.close()
            }
        }
    }

    /**
     * Inserts or replaces a history entry. Entries are replaced by id, so repeat views update
     * lastWatchedAt only if the caller reuses the id.
     */
    override suspend fun history(item: WatchHistoryEntity): Unit = performSuspending(__db, false, true) { _connection ->
        __insertAdapterOfWatchHistoryEntity.insert(_connection, item)
    }

    /**
     * Streams up to limit history entries for the profile, latest first.
     */
    override fun history(profileId: String, limit: Int): Flow<List<WatchHistoryEntity>> {
        val _sql: String = "SELECT * FROM watch_history WHERE profileId=? ORDER BY lastWatchedAt DESC LIMIT ?"
        return createFlow(__db, false, arrayOf("watch_history")) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                var _argIndex: Int = 1
                _stmt.bindText(_argIndex, profileId)
                _argIndex++
                _stmt.bindLong(_argIndex, limit.toLong())
                readWatchHistoryEntity(_stmt)
            } finally {
                _stmt.close()
            }
        }
    }

    /**
     * Finds the profile's most recent 'LIVE' history entry whose itemId starts with serverPrefix.
     * For prefix "s1", "s1:42" matches but "x:s1" does not. Returns null when there is none.
     */
    override suspend fun lastLiveHistory(profileId: String, serverPrefix: String): WatchHistoryEntity? {
        val _sql: String = "SELECT * FROM watch_history WHERE profileId=? AND type='LIVE' AND itemId LIKE ? || '%' ORDER BY lastWatchedAt DESC LIMIT 1"
        return performSuspending(__db, true, false) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                var _argIndex: Int = 1
                _stmt.bindText(_argIndex, profileId)
                _argIndex++
                _stmt.bindText(_argIndex, serverPrefix)
                readWatchHistoryEntity(_stmt).firstOrNull()
            } finally {
                _stmt.close()
            }
        }
    }

    /**
     * Uses the same matching rule as the other prefix deletes: a profileId prefix or an itemId
     * substring.
     */
    override suspend fun deleteHistoryByPrefix(prefix: String): Unit {
        val _sql: String = "DELETE FROM watch_history WHERE profileId LIKE ? || '%' OR itemId LIKE '%' || ? || '%'"
        return performSuspending(__db, false, true) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                var _argIndex: Int = 1
                _stmt.bindText(_argIndex, prefix)
                _argIndex++
                _stmt.bindText(_argIndex, prefix)
                _stmt.step()
            } finally {
                _stmt.close()
            }
        }
    }

    /**
     * Deletes all history of one profile. Its favorites and progress are kept.
     */
    override suspend fun clearHistory(profileId: String): Unit {
        val _sql: String = "DELETE FROM watch_history WHERE profileId=?"
        return performSuspending(__db, false, true) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                var _argIndex: Int = 1
                _stmt.bindText(_argIndex, profileId)
                _stmt.step()
            } finally {
                _stmt.close()
            }
        }
    }

    /**
     * Decodes favorite rows. All four columns are read as non-null.
     */
    private fun readFavoriteEntity(_stmt: SQLiteStatement): List<FavoriteEntity> {
        val _cProfileId: Int = getColumnIndexOrThrow(_stmt, "profileId")
        val _cType: Int = getColumnIndexOrThrow(_stmt, "type")
        val _cItemId: Int = getColumnIndexOrThrow(_stmt, "itemId")
        val _cCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _result: MutableList<FavoriteEntity> = mutableListOf()
        while (_stmt.step()) {
            _result.add(
                FavoriteEntity(
                    _stmt.getText(_cProfileId),
                    _stmt.getText(_cType),
                    _stmt.getText(_cItemId),
                    _stmt.getLong(_cCreatedAt),
                ),
            )
        }
        return _result
    }

    /**
     * Turns any nonzero completed value into true. The millisecond and timestamp columns are read
     * as Longs.
     */
    private fun readPlaybackProgressEntity(_stmt: SQLiteStatement): List<PlaybackProgressEntity> {
        val _cProfileId: Int = getColumnIndexOrThrow(_stmt, "profileId")
        val _cType: Int = getColumnIndexOrThrow(_stmt, "type")
        val _cItemId: Int = getColumnIndexOrThrow(_stmt, "itemId")
        val _cPositionMs: Int = getColumnIndexOrThrow(_stmt, "positionMs")
        val _cDurationMs: Int = getColumnIndexOrThrow(_stmt, "durationMs")
        val _cUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _cCompleted: Int = getColumnIndexOrThrow(_stmt, "completed")
        val _result: MutableList<PlaybackProgressEntity> = mutableListOf()
        while (_stmt.step()) {
            _result.add(
                PlaybackProgressEntity(
                    _stmt.getText(_cProfileId),
                    _stmt.getText(_cType),
                    _stmt.getText(_cItemId),
                    _stmt.getLong(_cPositionMs),
                    _stmt.getLong(_cDurationMs),
                    _stmt.getLong(_cUpdatedAt),
                    _stmt.getLong(_cCompleted) != 0L,
                ),
            )
        }
        return _result
    }

    /**
     * Only imageUrl may be NULL; the other columns are read as non-null.
     */
    private fun readWatchHistoryEntity(_stmt: SQLiteStatement): List<WatchHistoryEntity> {
        val _cId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _cProfileId: Int = getColumnIndexOrThrow(_stmt, "profileId")
        val _cType: Int = getColumnIndexOrThrow(_stmt, "type")
        val _cItemId: Int = getColumnIndexOrThrow(_stmt, "itemId")
        val _cTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _cImageUrl: Int = getColumnIndexOrThrow(_stmt, "imageUrl")
        val _cLastWatchedAt: Int = getColumnIndexOrThrow(_stmt, "lastWatchedAt")
        val _result: MutableList<WatchHistoryEntity> = mutableListOf()
        while (_stmt.step()) {
            _result.add(
                WatchHistoryEntity(
                    _stmt.getText(_cId),
                    _stmt.getText(_cProfileId),
                    _stmt.getText(_cType),
                    _stmt.getText(_cItemId),
                    _stmt.getText(_cTitle),
                    if (_stmt.isNull(_cImageUrl)) null else _stmt.getText(_cImageUrl),
                    _stmt.getLong(_cLastWatchedAt),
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

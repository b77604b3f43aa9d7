/*
 * Stores and reads server profiles in the `server_profiles` table for the `ServerDao` interface,
 * using a Room `RoomDatabase`. Writes go through one of two adapters built once in `init`: an
 * INSERT OR REPLACE adapter for `upsert` and a delete-by-id adapter for `delete`. The raw-SQL
 * updates `activate` and `setLastSync` prepare their own statements. Each read prepares a
 * statement, finds its columns by name, turns each row into a `ServerProfileEntity` with the same
 * null and boolean rules, and closes the statement in `finally`. The two `observe` methods return
 * flows that run their query again after any write to `server_profiles`, so every writer here
 * feeds them.
 */
package br.com.aldetra.tv.database

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass
import kotlinx.coroutines.flow.Flow

/**
 * Shares one database and two adapters across all calls; writes run with isReadOnly=false and
 * inTransaction=true, one-shot reads with isReadOnly=true and no transaction, and each statement
 * lives only inside one call.
 */
@Suppress("UNCHECKED_CAST")
public class ServerDao_Impl(
  __db: RoomDatabase,
) : ServerDao {
  /**
   * The same database backs every write and every flow, so a write made through this object is one
   * the flows are told about.
   */
  private val __db: RoomDatabase

  private val __insertAdapterOfServerProfileEntity: EntityInsertAdapter<ServerProfileEntity>

  /**
   * Only the `id` of the entity it is given is used, through the single placeholder in its DELETE.
   */
  private val __deleteAdapterOfServerProfileEntity: EntityDeleteOrUpdateAdapter<ServerProfileEntity>
  /**
   * Both adapters must be assigned here, before any method uses them; they hold no per-call state,
   * so one instance of each serves every call.
   */
  init {
    this.__db = __db
    this.__insertAdapterOfServerProfileEntity = object : EntityInsertAdapter<ServerProfileEntity>() {
      // The 13 column names must stay in the same order as the bind indexes 1 to 13 below. If the
      // new row conflicts on a unique constraint, such as an existing row with the same key,
      // SQLite deletes the old row and inserts this one, so every column is overwritten, including
      // `isActive` and `createdAt`.
      protected override fun createQuery(): String = "INSERT OR REPLACE INTO `server_profiles` (`id`,`name`,`baseUrl`,`isActive`,`status`,`expiresAt`,`activeConnections`,`maxConnections`,`outputFormats`,`serverTimeZone`,`preferredRegion`,`lastSyncAt`,`createdAt`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?)"

      // Non-null properties are bound directly, and each nullable one becomes SQL NULL when it is
      // null, so a null read back later by the row mappers returns as null and not as 0 or an
      // empty string.
      protected override fun bind(statement: SQLiteStatement, entity: ServerProfileEntity) {
        statement.bindText(1, entity.id)
        statement.bindText(2, entity.name)
        statement.bindText(3, entity.baseUrl)
        // Booleans are stored as integers: true binds 1 and false binds 0. The readers treat any
        // non-zero value as true, and `activate` and the `isActive=1` queries rely on exactly 1
        // meaning active.
        val _tmp: Int = if (entity.isActive) 1 else 0
        statement.bindLong(4, _tmp.toLong())
        // `status` is optional: for example a null status binds NULL at index 5, while "ok" binds
        // that text.
        val _tmpStatus: String? = entity.status
        if (_tmpStatus == null) {
          statement.bindNull(5)
        } else {
          statement.bindText(5, _tmpStatus)
        }
        // Nullable `Long` values are bound without conversion; null becomes NULL at index 6.
        val _tmpExpiresAt: Long? = entity.expiresAt
        if (_tmpExpiresAt == null) {
          statement.bindNull(6)
        } else {
          statement.bindLong(6, _tmpExpiresAt)
        }
        // Nullable `Int` counts are widened to `Long` for binding, because the statement has only
        // a long binder. The readers narrow them back with `toInt()`.
        val _tmpActiveConnections: Int? = entity.activeConnections
        if (_tmpActiveConnections == null) {
          statement.bindNull(7)
        } else {
          statement.bindLong(7, _tmpActiveConnections.toLong())
        }
        val _tmpMaxConnections: Int? = entity.maxConnections
        if (_tmpMaxConnections == null) {
          statement.bindNull(8)
        } else {
          statement.bindLong(8, _tmpMaxConnections.toLong())
        }
        // `outputFormats` is bound as plain text with no null branch, so the entity property must
        // be non-null.
        statement.bindText(9, entity.outputFormats)
        val _tmpServerTimeZone: String? = entity.serverTimeZone
        if (_tmpServerTimeZone == null) {
          statement.bindNull(10)
        } else {
          statement.bindText(10, _tmpServerTimeZone)
        }
        val _tmpPreferredRegion: String? = entity.preferredRegion
        if (_tmpPreferredRegion == null) {
          statement.bindNull(11)
        } else {
          statement.bindText(11, _tmpPreferredRegion)
        }
        val _tmpLastSyncAt: Long? = entity.lastSyncAt
        if (_tmpLastSyncAt == null) {
          statement.bindNull(12)
        } else {
          statement.bindLong(12, _tmpLastSyncAt)
        }
        // `createdAt` is always bound. It is the sort key that `observeAll` and `allNow` use for
        // their ascending order.
        statement.bindLong(13, entity.createdAt)
      }
    }
    // Deletes by key only: passing an entity with the right `id` but stale other fields still
    // removes the stored row, and an `id` with no row removes nothing without error.
    this.__deleteAdapterOfServerProfileEntity = object : EntityDeleteOrUpdateAdapter<ServerProfileEntity>() {
      protected override fun createQuery(): String = "DELETE FROM `server_profiles` WHERE `id` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: ServerProfileEntity) {
        statement.bindText(1, entity.id)
      }
    }
  }

  /**
   * Runs the INSERT OR REPLACE inside a write transaction. Once it commits, both flows see a
   * change to `server_profiles` and run their queries again.
   */
  public override suspend fun upsert(item: ServerProfileEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfServerProfileEntity.insert(_connection, item)
  }

  /**
   * `handle` reports how many rows it changed, but this method returns `Unit`, so the caller can't
   * tell whether a row existed.
   */
  public override suspend fun delete(item: ServerProfileEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __deleteAdapterOfServerProfileEntity.handle(_connection, item)
  }

  /**
   * Returns a flow that runs the query once when collected and again each time `server_profiles`
   * changes. The list is sorted by `createdAt` ascending; SQL leaves the order of rows with equal
   * `createdAt` open.
   */
  public override fun observeAll(): Flow<List<ServerProfileEntity>> {
    val _sql: String = "SELECT * FROM server_profiles ORDER BY createdAt"
    return createFlow(__db, false, arrayOf("server_profiles")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Columns are looked up by name, so the column order of `SELECT *` doesn't matter; if a
        // named column is missing, this throws before any row is read.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfBaseUrl: Int = getColumnIndexOrThrow(_stmt, "baseUrl")
        val _columnIndexOfIsActive: Int = getColumnIndexOrThrow(_stmt, "isActive")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfExpiresAt: Int = getColumnIndexOrThrow(_stmt, "expiresAt")
        val _columnIndexOfActiveConnections: Int = getColumnIndexOrThrow(_stmt, "activeConnections")
        val _columnIndexOfMaxConnections: Int = getColumnIndexOrThrow(_stmt, "maxConnections")
        val _columnIndexOfOutputFormats: Int = getColumnIndexOrThrow(_stmt, "outputFormats")
        val _columnIndexOfServerTimeZone: Int = getColumnIndexOrThrow(_stmt, "serverTimeZone")
        val _columnIndexOfPreferredRegion: Int = getColumnIndexOrThrow(_stmt, "preferredRegion")
        val _columnIndexOfLastSyncAt: Int = getColumnIndexOrThrow(_stmt, "lastSyncAt")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        // A fresh list on each run, so every emission is a separate list; an empty table emits an
        // empty list.
        val _result: MutableList<ServerProfileEntity> = mutableListOf()
        // Each `step()` moves to the next row and returns false after the last one, which ends the
        // loop.
        while (_stmt.step()) {
          val _item: ServerProfileEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpBaseUrl: String
          _tmpBaseUrl = _stmt.getText(_columnIndexOfBaseUrl)
          val _tmpIsActive: Boolean
          val _tmp: Int
          // For example, a stored 1 becomes true and a stored 0 becomes false; any other non-zero
          // value is also true.
          _tmp = _stmt.getLong(_columnIndexOfIsActive).toInt()
          _tmpIsActive = _tmp != 0
          val _tmpStatus: String?
          if (_stmt.isNull(_columnIndexOfStatus)) {
            _tmpStatus = null
          } else {
            _tmpStatus = _stmt.getText(_columnIndexOfStatus)
          }
          val _tmpExpiresAt: Long?
          if (_stmt.isNull(_columnIndexOfExpiresAt)) {
            _tmpExpiresAt = null
          } else {
            _tmpExpiresAt = _stmt.getLong(_columnIndexOfExpiresAt)
          }
          val _tmpActiveConnections: Int?
          if (_stmt.isNull(_columnIndexOfActiveConnections)) {
            _tmpActiveConnections = null
          } else {
            // `toInt()` keeps only the low 32 bits, so a stored value beyond the `Int` range would
            // come back as a different number.
            _tmpActiveConnections = _stmt.getLong(_columnIndexOfActiveConnections).toInt()
          }
          val _tmpMaxConnections: Int?
          if (_stmt.isNull(_columnIndexOfMaxConnections)) {
            _tmpMaxConnections = null
          } else {
            _tmpMaxConnections = _stmt.getLong(_columnIndexOfMaxConnections).toInt()
          }
          val _tmpOutputFormats: String
          // Read with no null check, matching the non-null bind in the insert adapter.
          _tmpOutputFormats = _stmt.getText(_columnIndexOfOutputFormats)
          val _tmpServerTimeZone: String?
          if (_stmt.isNull(_columnIndexOfServerTimeZone)) {
            _tmpServerTimeZone = null
          } else {
            _tmpServerTimeZone = _stmt.getText(_columnIndexOfServerTimeZone)
          }
          val _tmpPreferredRegion: String?
          if (_stmt.isNull(_columnIndexOfPreferredRegion)) {
            _tmpPreferredRegion = null
          } else {
            _tmpPreferredRegion = _stmt.getText(_columnIndexOfPreferredRegion)
          }
          val _tmpLastSyncAt: Long?
          if (_stmt.isNull(_columnIndexOfLastSyncAt)) {
            _tmpLastSyncAt = null
          } else {
            _tmpLastSyncAt = _stmt.getLong(_columnIndexOfLastSyncAt)
          }
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          // The arguments are positional and must follow the order of the `ServerProfileEntity`
          // constructor parameters.
          _item = ServerProfileEntity(_tmpId,_tmpName,_tmpBaseUrl,_tmpIsActive,_tmpStatus,_tmpExpiresAt,_tmpActiveConnections,_tmpMaxConnections,_tmpOutputFormats,_tmpServerTimeZone,_tmpPreferredRegion,_tmpLastSyncAt,_tmpCreatedAt)
          _result.add(_item)
        }
        _result
      } finally {
        // Closing in `finally` releases the statement even when a column lookup or read throws.
        _stmt.close()
      }
    }
  }

  /**
   * Emits the first row with `isActive=1`, or null when there is none. `activate` leaves at most
   * one such row, but `upsert` can store another active row without clearing the others. With no
   * ORDER BY, SQL doesn't fix which of several active rows `LIMIT 1` picks.
   */
  public override fun observeActive(): Flow<ServerProfileEntity?> {
    val _sql: String = "SELECT * FROM server_profiles WHERE isActive=1 LIMIT 1"
    return createFlow(__db, false, arrayOf("server_profiles")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfBaseUrl: Int = getColumnIndexOrThrow(_stmt, "baseUrl")
        val _columnIndexOfIsActive: Int = getColumnIndexOrThrow(_stmt, "isActive")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfExpiresAt: Int = getColumnIndexOrThrow(_stmt, "expiresAt")
        val _columnIndexOfActiveConnections: Int = getColumnIndexOrThrow(_stmt, "activeConnections")
        val _columnIndexOfMaxConnections: Int = getColumnIndexOrThrow(_stmt, "maxConnections")
        val _columnIndexOfOutputFormats: Int = getColumnIndexOrThrow(_stmt, "outputFormats")
        val _columnIndexOfServerTimeZone: Int = getColumnIndexOrThrow(_stmt, "serverTimeZone")
        val _columnIndexOfPreferredRegion: Int = getColumnIndexOrThrow(_stmt, "preferredRegion")
        val _columnIndexOfLastSyncAt: Int = getColumnIndexOrThrow(_stmt, "lastSyncAt")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _result: ServerProfileEntity?
        if (_stmt.step()) {
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpBaseUrl: String
          _tmpBaseUrl = _stmt.getText(_columnIndexOfBaseUrl)
          val _tmpIsActive: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfIsActive).toInt()
          _tmpIsActive = _tmp != 0
          val _tmpStatus: String?
          if (_stmt.isNull(_columnIndexOfStatus)) {
            _tmpStatus = null
          } else {
            _tmpStatus = _stmt.getText(_columnIndexOfStatus)
          }
          val _tmpExpiresAt: Long?
          if (_stmt.isNull(_columnIndexOfExpiresAt)) {
            _tmpExpiresAt = null
          } else {
            _tmpExpiresAt = _stmt.getLong(_columnIndexOfExpiresAt)
          }
          val _tmpActiveConnections: Int?
          if (_stmt.isNull(_columnIndexOfActiveConnections)) {
            _tmpActiveConnections = null
          } else {
            _tmpActiveConnections = _stmt.getLong(_columnIndexOfActiveConnections).toInt()
          }
          val _tmpMaxConnections: Int?
          if (_stmt.isNull(_columnIndexOfMaxConnections)) {
            _tmpMaxConnections = null
          } else {
            _tmpMaxConnections = _stmt.getLong(_columnIndexOfMaxConnections).toInt()
          }
          val _tmpOutputFormats: String
          _tmpOutputFormats = _stmt.getText(_columnIndexOfOutputFormats)
          val _tmpServerTimeZone: String?
          if (_stmt.isNull(_columnIndexOfServerTimeZone)) {
            _tmpServerTimeZone = null
          } else {
            _tmpServerTimeZone = _stmt.getText(_columnIndexOfServerTimeZone)
          }
          val _tmpPreferredRegion: String?
          if (_stmt.isNull(_columnIndexOfPreferredRegion)) {
            _tmpPreferredRegion = null
          } else {
            _tmpPreferredRegion = _stmt.getText(_columnIndexOfPreferredRegion)
          }
          val _tmpLastSyncAt: Long?
          if (_stmt.isNull(_columnIndexOfLastSyncAt)) {
            _tmpLastSyncAt = null
          } else {
            _tmpLastSyncAt = _stmt.getLong(_columnIndexOfLastSyncAt)
          }
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          _result = ServerProfileEntity(_tmpId,_tmpName,_tmpBaseUrl,_tmpIsActive,_tmpStatus,_tmpExpiresAt,_tmpActiveConnections,_tmpMaxConnections,_tmpOutputFormats,_tmpServerTimeZone,_tmpPreferredRegion,_tmpLastSyncAt,_tmpCreatedAt)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Reads the same row as `observeActive` once, in a read-only call, and returns null when no row
   * is active.
   */
  public override suspend fun active(): ServerProfileEntity? {
    val _sql: String = "SELECT * FROM server_profiles WHERE isActive=1 LIMIT 1"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfBaseUrl: Int = getColumnIndexOrThrow(_stmt, "baseUrl")
        val _columnIndexOfIsActive: Int = getColumnIndexOrThrow(_stmt, "isActive")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfExpiresAt: Int = getColumnIndexOrThrow(_stmt, "expiresAt")
        val _columnIndexOfActiveConnections: Int = getColumnIndexOrThrow(_stmt, "activeConnections")
        val _columnIndexOfMaxConnections: Int = getColumnIndexOrThrow(_stmt, "maxConnections")
        val _columnIndexOfOutputFormats: Int = getColumnIndexOrThrow(_stmt, "outputFormats")
        val _columnIndexOfServerTimeZone: Int = getColumnIndexOrThrow(_stmt, "serverTimeZone")
        val _columnIndexOfPreferredRegion: Int = getColumnIndexOrThrow(_stmt, "preferredRegion")
        val _columnIndexOfLastSyncAt: Int = getColumnIndexOrThrow(_stmt, "lastSyncAt")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _result: ServerProfileEntity?
        if (_stmt.step()) {
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpBaseUrl: String
          _tmpBaseUrl = _stmt.getText(_columnIndexOfBaseUrl)
          val _tmpIsActive: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfIsActive).toInt()
          _tmpIsActive = _tmp != 0
          val _tmpStatus: String?
          if (_stmt.isNull(_columnIndexOfStatus)) {
            _tmpStatus = null
          } else {
            _tmpStatus = _stmt.getText(_columnIndexOfStatus)
          }
          val _tmpExpiresAt: Long?
          if (_stmt.isNull(_columnIndexOfExpiresAt)) {
            _tmpExpiresAt = null
          } else {
            _tmpExpiresAt = _stmt.getLong(_columnIndexOfExpiresAt)
          }
          val _tmpActiveConnections: Int?
          if (_stmt.isNull(_columnIndexOfActiveConnections)) {
            _tmpActiveConnections = null
          } else {
            _tmpActiveConnections = _stmt.getLong(_columnIndexOfActiveConnections).toInt()
          }
          val _tmpMaxConnections: Int?
          if (_stmt.isNull(_columnIndexOfMaxConnections)) {
            _tmpMaxConnections = null
          } else {
            _tmpMaxConnections = _stmt.getLong(_columnIndexOfMaxConnections).toInt()
          }
          val _tmpOutputFormats: String
          _tmpOutputFormats = _stmt.getText(_columnIndexOfOutputFormats)
          val _tmpServerTimeZone: String?
          if (_stmt.isNull(_columnIndexOfServerTimeZone)) {
            _tmpServerTimeZone = null
          } else {
            _tmpServerTimeZone = _stmt.getText(_columnIndexOfServerTimeZone)
          }
          val _tmpPreferredRegion: String?
          if (_stmt.isNull(_columnIndexOfPreferredRegion)) {
            _tmpPreferredRegion = null
          } else {
            _tmpPreferredRegion = _stmt.getText(_columnIndexOfPreferredRegion)
          }
          val _tmpLastSyncAt: Long?
          if (_stmt.isNull(_columnIndexOfLastSyncAt)) {
            _tmpLastSyncAt = null
          } else {
            _tmpLastSyncAt = _stmt.getLong(_columnIndexOfLastSyncAt)
          }
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          _result = ServerProfileEntity(_tmpId,_tmpName,_tmpBaseUrl,_tmpIsActive,_tmpStatus,_tmpExpiresAt,_tmpActiveConnections,_tmpMaxConnections,_tmpOutputFormats,_tmpServerTimeZone,_tmpPreferredRegion,_tmpLastSyncAt,_tmpCreatedAt)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Looks up one profile by exact text match on `id`; it returns the first matching row, or null
   * when none matches.
   */
  public override suspend fun get(id: String): ServerProfileEntity? {
    val _sql: String = "SELECT * FROM server_profiles WHERE id=?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Bind indexes start at 1 and match the single placeholder in `_sql`.
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, id)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfBaseUrl: Int = getColumnIndexOrThrow(_stmt, "baseUrl")
        val _columnIndexOfIsActive: Int = getColumnIndexOrThrow(_stmt, "isActive")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfExpiresAt: Int = getColumnIndexOrThrow(_stmt, "expiresAt")
        val _columnIndexOfActiveConnections: Int = getColumnIndexOrThrow(_stmt, "activeConnections")
        val _columnIndexOfMaxConnections: Int = getColumnIndexOrThrow(_stmt, "maxConnections")
        val _columnIndexOfOutputFormats: Int = getColumnIndexOrThrow(_stmt, "outputFormats")
        val _columnIndexOfServerTimeZone: Int = getColumnIndexOrThrow(_stmt, "serverTimeZone")
        val _columnIndexOfPreferredRegion: Int = getColumnIndexOrThrow(_stmt, "preferredRegion")
        val _columnIndexOfLastSyncAt: Int = getColumnIndexOrThrow(_stmt, "lastSyncAt")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _result: ServerProfileEntity?
        if (_stmt.step()) {
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpBaseUrl: String
          _tmpBaseUrl = _stmt.getText(_columnIndexOfBaseUrl)
          val _tmpIsActive: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfIsActive).toInt()
          _tmpIsActive = _tmp != 0
          val _tmpStatus: String?
          if (_stmt.isNull(_columnIndexOfStatus)) {
            _tmpStatus = null
          } else {
            _tmpStatus = _stmt.getText(_columnIndexOfStatus)
          }
          val _tmpExpiresAt: Long?
          if (_stmt.isNull(_columnIndexOfExpiresAt)) {
            _tmpExpiresAt = null
          } else {
            _tmpExpiresAt = _stmt.getLong(_columnIndexOfExpiresAt)
          }
          val _tmpActiveConnections: Int?
          if (_stmt.isNull(_columnIndexOfActiveConnections)) {
            _tmpActiveConnections = null
          } else {
            _tmpActiveConnections = _stmt.getLong(_columnIndexOfActiveConnections).toInt()
          }
          val _tmpMaxConnections: Int?
          if (_stmt.isNull(_columnIndexOfMaxConnections)) {
            _tmpMaxConnections = null
          } else {
            _tmpMaxConnections = _stmt.getLong(_columnIndexOfMaxConnections).toInt()
          }
          val _tmpOutputFormats: String
          _tmpOutputFormats = _stmt.getText(_columnIndexOfOutputFormats)
          val _tmpServerTimeZone: String?
          if (_stmt.isNull(_columnIndexOfServerTimeZone)) {
            _tmpServerTimeZone = null
          } else {
            _tmpServerTimeZone = _stmt.getText(_columnIndexOfServerTimeZone)
          }
          val _tmpPreferredRegion: String?
          if (_stmt.isNull(_columnIndexOfPreferredRegion)) {
            _tmpPreferredRegion = null
          } else {
            _tmpPreferredRegion = _stmt.getText(_columnIndexOfPreferredRegion)
          }
          val _tmpLastSyncAt: Long?
          if (_stmt.isNull(_columnIndexOfLastSyncAt)) {
            _tmpLastSyncAt = null
          } else {
            _tmpLastSyncAt = _stmt.getLong(_columnIndexOfLastSyncAt)
          }
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          _result = ServerProfileEntity(_tmpId,_tmpName,_tmpBaseUrl,_tmpIsActive,_tmpStatus,_tmpExpiresAt,_tmpActiveConnections,_tmpMaxConnections,_tmpOutputFormats,_tmpServerTimeZone,_tmpPreferredRegion,_tmpLastSyncAt,_tmpCreatedAt)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Reads a single snapshot of every profile, ordered by `createdAt` like `observeAll`, and
   * returns an empty list when the table is empty.
   */
  public override suspend fun allNow(): List<ServerProfileEntity> {
    val _sql: String = "SELECT * FROM server_profiles ORDER BY createdAt"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfBaseUrl: Int = getColumnIndexOrThrow(_stmt, "baseUrl")
        val _columnIndexOfIsActive: Int = getColumnIndexOrThrow(_stmt, "isActive")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfExpiresAt: Int = getColumnIndexOrThrow(_stmt, "expiresAt")
        val _columnIndexOfActiveConnections: Int = getColumnIndexOrThrow(_stmt, "activeConnections")
        val _columnIndexOfMaxConnections: Int = getColumnIndexOrThrow(_stmt, "maxConnections")
        val _columnIndexOfOutputFormats: Int = getColumnIndexOrThrow(_stmt, "outputFormats")
        val _columnIndexOfServerTimeZone: Int = getColumnIndexOrThrow(_stmt, "serverTimeZone")
        val _columnIndexOfPreferredRegion: Int = getColumnIndexOrThrow(_stmt, "preferredRegion")
        val _columnIndexOfLastSyncAt: Int = getColumnIndexOrThrow(_stmt, "lastSyncAt")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _result: MutableList<ServerProfileEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: ServerProfileEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpBaseUrl: String
          _tmpBaseUrl = _stmt.getText(_columnIndexOfBaseUrl)
          val _tmpIsActive: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfIsActive).toInt()
          _tmpIsActive = _tmp != 0
          val _tmpStatus: String?
          if (_stmt.isNull(_columnIndexOfStatus)) {
            _tmpStatus = null
          } else {
            _tmpStatus = _stmt.getText(_columnIndexOfStatus)
          }
          val _tmpExpiresAt: Long?
          if (_stmt.isNull(_columnIndexOfExpiresAt)) {
            _tmpExpiresAt = null
          } else {
            _tmpExpiresAt = _stmt.getLong(_columnIndexOfExpiresAt)
          }
          val _tmpActiveConnections: Int?
          if (_stmt.isNull(_columnIndexOfActiveConnections)) {
            _tmpActiveConnections = null
          } else {
            _tmpActiveConnections = _stmt.getLong(_columnIndexOfActiveConnections).toInt()
          }
          val _tmpMaxConnections: Int?
          if (_stmt.isNull(_columnIndexOfMaxConnections)) {
            _tmpMaxConnections = null
          } else {
            _tmpMaxConnections = _stmt.getLong(_columnIndexOfMaxConnections).toInt()
          }
          val _tmpOutputFormats: String
          _tmpOutputFormats = _stmt.getText(_columnIndexOfOutputFormats)
          val _tmpServerTimeZone: String?
          if (_stmt.isNull(_columnIndexOfServerTimeZone)) {
            _tmpServerTimeZone = null
          } else {
            _tmpServerTimeZone = _stmt.getText(_columnIndexOfServerTimeZone)
          }
          val _tmpPreferredRegion: String?
          if (_stmt.isNull(_columnIndexOfPreferredRegion)) {
            _tmpPreferredRegion = null
          } else {
            _tmpPreferredRegion = _stmt.getText(_columnIndexOfPreferredRegion)
          }
          val _tmpLastSyncAt: Long?
          if (_stmt.isNull(_columnIndexOfLastSyncAt)) {
            _tmpLastSyncAt = null
          } else {
            _tmpLastSyncAt = _stmt.getLong(_columnIndexOfLastSyncAt)
          }
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          _item = ServerProfileEntity(_tmpId,_tmpName,_tmpBaseUrl,_tmpIsActive,_tmpStatus,_tmpExpiresAt,_tmpActiveConnections,_tmpMaxConnections,_tmpOutputFormats,_tmpServerTimeZone,_tmpPreferredRegion,_tmpLastSyncAt,_tmpCreatedAt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * One UPDATE that touches every row: the row whose `id` matches gets 1 and every other row gets
   * 0. For example, rows A=1 and B=0 become A=0 and B=1 after `activate("B")`. An unknown id
   * leaves no row active. Because it runs as a single statement in a write transaction, the flows
   * never see the old and new rows active at once as a result of this call.
   */
  public override suspend fun activate(id: String) {
    val _sql: String = "UPDATE server_profiles SET isActive = CASE WHEN id=? THEN 1 ELSE 0 END"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, id)
        // A single `step()` runs the UPDATE; no rows come back and the count of changed rows is
        // not returned.
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Sets `lastSyncAt` on the matching row only; an id with no row changes nothing and raises no
   * error.
   */
  public override suspend fun setLastSync(id: String, at: Long) {
    val _sql: String = "UPDATE server_profiles SET lastSyncAt=? WHERE id=?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // Placeholder 1 is `lastSyncAt` and placeholder 2 is `id`, in the order they appear in
        // `_sql`; swapping them would bind the time as the id.
        _stmt.bindLong(_argIndex, at)
        _argIndex = 2
        _stmt.bindText(_argIndex, id)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public companion object {
    /**
     * Returns an empty list: every column is handled above with text, long and integer-to-boolean
     * conversions, so no type converter class is needed.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}

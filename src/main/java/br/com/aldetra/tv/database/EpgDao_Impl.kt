/*
 * Implements EpgDao over a RoomDatabase by preparing SQLite statements on a connection that Room
 * supplies. Each one-shot read runs through performSuspending as read-only with no transaction. It
 * binds arguments by position, steps the statement, maps columns into EpgProgramEntity values or a
 * count, and closes the statement in a finally block. The two writes run through performSuspending
 * as a transaction. upcoming wraps the same query pattern in createFlow, so it runs again whenever
 * epg_programs is invalidated. The insert adapter is built once in init and reused for every
 * batch.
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

@Suppress("UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION")
public class EpgDao_Impl(
  __db: RoomDatabase,
) : EpgDao {
  /**
   * Every call routes through this database; it is assigned once in init from the constructor
   * parameter of the same name.
   */
  private val __db: RoomDatabase

  /**
   * Holds the INSERT OR REPLACE statement text and its binder, shared by all insert calls.
   */
  private val __insertAdapterOfEpgProgramEntity: EntityInsertAdapter<EpgProgramEntity>
  init {
    this.__db = __db
    this.__insertAdapterOfEpgProgramEntity = object : EntityInsertAdapter<EpgProgramEntity>() {
      // The column order here fixes parameter indexes 1 to 7 used by bind below. Reordering one
      // without the other would write values into the wrong columns.
      protected override fun createQuery(): String =
          "INSERT OR REPLACE INTO `epg_programs` (`id`,`serverId`,`epgChannelId`,`title`,`description`,`startUtcMillis`,`endUtcMillis`) VALUES (?,?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: EpgProgramEntity) {
        statement.bindText(1, entity.id)
        statement.bindText(2, entity.serverId)
        statement.bindText(3, entity.epgChannelId)
        statement.bindText(4, entity.title)
        // description is the only nullable field, so only it needs a branch. bindText takes a
        // non-null String, so a null value must go through bindNull.
        val _tmpDescription: String? = entity.description
        if (_tmpDescription == null) {
          statement.bindNull(5)
        } else {
          statement.bindText(5, _tmpDescription)
        }
        // Start and end are stored as integer epoch milliseconds, which is what the now
        // comparisons in the queries rely on.
        statement.bindLong(6, entity.startUtcMillis)
        statement.bindLong(7, entity.endUtcMillis)
      }
    }
  }

  /**
   * Not read-only and in a transaction, so the whole list is written together and a failure
   * partway through leaves no partial batch. An empty list writes no rows.
   */
  public override suspend fun insert(items: List<EpgProgramEntity>): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfEpgProgramEntity.insert(_connection, items)
  }

  public override suspend fun count(serverId: String): Int {
    val _sql: String = "SELECT COUNT(*) FROM epg_programs WHERE serverId=?"
    // Flags are read-only true and transaction false, the pattern every one-shot read below
    // follows.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.bindText(1, serverId)
        val _result: Int
        // COUNT(*) always yields one row, so the else branch returning 0 only guards against a
        // statement that produces none.
        if (_stmt.step()) {
          val _tmp: Int
          // SQLite returns integers as Long, and toInt narrows the value to the Int that the
          // interface declares.
          _tmp = _stmt.getLong(0).toInt()
          _result = _tmp
        } else {
          _result = 0
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override fun upcoming(
    serverId: String,
    epgId: String,
    now: Long,
    limit: Int,
  ): Flow<List<EpgProgramEntity>> {
    val _sql: String =
        "SELECT * FROM epg_programs WHERE serverId=? AND epgChannelId=? AND endUtcMillis>? ORDER BY startUtcMillis LIMIT ?"
    // createFlow with no transaction, watching only epg_programs. The block runs again and emits a
    // fresh list after any write that invalidates that table, including inserts or clears for
    // other servers or channels.
    return createFlow(__db, false, arrayOf("epg_programs")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Placeholders are bound in the order they appear in the SQL: serverId, epgId, now, and
        // then limit widened to Long.
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, serverId)
        _argIndex = 2
        _stmt.bindText(_argIndex, epgId)
        _argIndex = 3
        _stmt.bindLong(_argIndex, now)
        _argIndex = 4
        _stmt.bindLong(_argIndex, limit.toLong())
        // Column positions are resolved by name after binding. A missing column throws instead of
        // reading the wrong index.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfServerId: Int = getColumnIndexOrThrow(_stmt, "serverId")
        val _columnIndexOfEpgChannelId: Int = getColumnIndexOrThrow(_stmt, "epgChannelId")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfDescription: Int = getColumnIndexOrThrow(_stmt, "description")
        val _columnIndexOfStartUtcMillis: Int = getColumnIndexOrThrow(_stmt, "startUtcMillis")
        val _columnIndexOfEndUtcMillis: Int = getColumnIndexOrThrow(_stmt, "endUtcMillis")
        val _result: MutableList<EpgProgramEntity> = mutableListOf()
        // Each step advances one row, and the loop stops when step returns false. The result is an
        // empty list when no program for the channel ends after now.
        while (_stmt.step()) {
          val _item: EpgProgramEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpServerId: String
          _tmpServerId = _stmt.getText(_columnIndexOfServerId)
          val _tmpEpgChannelId: String
          _tmpEpgChannelId = _stmt.getText(_columnIndexOfEpgChannelId)
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          // description may be NULL in the table, so isNull is checked before reading text. The
          // other columns are read as non-null.
          val _tmpDescription: String?
          if (_stmt.isNull(_columnIndexOfDescription)) {
            _tmpDescription = null
          } else {
            _tmpDescription = _stmt.getText(_columnIndexOfDescription)
          }
          val _tmpStartUtcMillis: Long
          _tmpStartUtcMillis = _stmt.getLong(_columnIndexOfStartUtcMillis)
          val _tmpEndUtcMillis: Long
          _tmpEndUtcMillis = _stmt.getLong(_columnIndexOfEndUtcMillis)
          // The constructor arguments are positional, in the same column order as the insert
          // statement.
          _item = EpgProgramEntity(_tmpId,_tmpServerId,_tmpEpgChannelId,_tmpTitle,_tmpDescription,_tmpStartUtcMillis,_tmpEndUtcMillis)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun current(
    serverId: String,
    epgId: String,
    now: Long,
  ): EpgProgramEntity? {
    val _sql: String =
        "SELECT * FROM epg_programs WHERE serverId=? AND epgChannelId=? AND startUtcMillis<=? AND endUtcMillis>? ORDER BY startUtcMillis DESC LIMIT 1"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, serverId)
        _argIndex = 2
        _stmt.bindText(_argIndex, epgId)
        _argIndex = 3
        // now is bound twice, once for startUtcMillis<=? and once for endUtcMillis>?, so both
        // bounds use the same instant.
        _stmt.bindLong(_argIndex, now)
        _argIndex = 4
        _stmt.bindLong(_argIndex, now)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfServerId: Int = getColumnIndexOrThrow(_stmt, "serverId")
        val _columnIndexOfEpgChannelId: Int = getColumnIndexOrThrow(_stmt, "epgChannelId")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfDescription: Int = getColumnIndexOrThrow(_stmt, "description")
        val _columnIndexOfStartUtcMillis: Int = getColumnIndexOrThrow(_stmt, "startUtcMillis")
        val _columnIndexOfEndUtcMillis: Int = getColumnIndexOrThrow(_stmt, "endUtcMillis")
        val _result: EpgProgramEntity?
        if (_stmt.step()) {
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpServerId: String
          _tmpServerId = _stmt.getText(_columnIndexOfServerId)
          val _tmpEpgChannelId: String
          _tmpEpgChannelId = _stmt.getText(_columnIndexOfEpgChannelId)
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          val _tmpDescription: String?
          if (_stmt.isNull(_columnIndexOfDescription)) {
            _tmpDescription = null
          } else {
            _tmpDescription = _stmt.getText(_columnIndexOfDescription)
          }
          val _tmpStartUtcMillis: Long
          _tmpStartUtcMillis = _stmt.getLong(_columnIndexOfStartUtcMillis)
          val _tmpEndUtcMillis: Long
          _tmpEndUtcMillis = _stmt.getLong(_columnIndexOfEndUtcMillis)
          _result = EpgProgramEntity(_tmpId,_tmpServerId,_tmpEpgChannelId,_tmpTitle,_tmpDescription,_tmpStartUtcMillis,_tmpEndUtcMillis)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun search(
    serverId: String,
    query: String,
    now: Long,
    limit: Int,
  ): List<EpgProgramEntity> {
    // The search text is a single parameter wrapped in % inside the SQL. An empty query becomes
    // '%%' and matches every title. Any % or _ in the query act as LIKE wildcards, and SQLite's
    // LIKE ignores case only for ASCII letters.
    val _sql: String =
        "SELECT * FROM epg_programs WHERE serverId=? AND title LIKE '%' || ? || '%' AND endUtcMillis>? ORDER BY startUtcMillis LIMIT ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, serverId)
        _argIndex = 2
        _stmt.bindText(_argIndex, query)
        _argIndex = 3
        _stmt.bindLong(_argIndex, now)
        _argIndex = 4
        // LIMIT is bound last and caps the list after ordering by start time.
        _stmt.bindLong(_argIndex, limit.toLong())
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfServerId: Int = getColumnIndexOrThrow(_stmt, "serverId")
        val _columnIndexOfEpgChannelId: Int = getColumnIndexOrThrow(_stmt, "epgChannelId")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfDescription: Int = getColumnIndexOrThrow(_stmt, "description")
        val _columnIndexOfStartUtcMillis: Int = getColumnIndexOrThrow(_stmt, "startUtcMillis")
        val _columnIndexOfEndUtcMillis: Int = getColumnIndexOrThrow(_stmt, "endUtcMillis")
        val _result: MutableList<EpgProgramEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: EpgProgramEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpServerId: String
          _tmpServerId = _stmt.getText(_columnIndexOfServerId)
          val _tmpEpgChannelId: String
          _tmpEpgChannelId = _stmt.getText(_columnIndexOfEpgChannelId)
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          val _tmpDescription: String?
          if (_stmt.isNull(_columnIndexOfDescription)) {
            _tmpDescription = null
          } else {
            _tmpDescription = _stmt.getText(_columnIndexOfDescription)
          }
          val _tmpStartUtcMillis: Long
          _tmpStartUtcMillis = _stmt.getLong(_columnIndexOfStartUtcMillis)
          val _tmpEndUtcMillis: Long
          _tmpEndUtcMillis = _stmt.getLong(_columnIndexOfEndUtcMillis)
          _item = EpgProgramEntity(_tmpId,_tmpServerId,_tmpEpgChannelId,_tmpTitle,_tmpDescription,_tmpStartUtcMillis,_tmpEndUtcMillis)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun channelCount(serverId: String): Int {
    // Counts distinct non-NULL channel ids, including blank ones that channelIds excludes.
    val _sql: String = "SELECT COUNT(DISTINCT epgChannelId) FROM epg_programs WHERE serverId=?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.bindText(1, serverId)
        val _result: Int
        if (_stmt.step()) {
          val _tmp: Int
          _tmp = _stmt.getLong(0).toInt()
          _result = _tmp
        } else {
          _result = 0
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun channelIds(serverId: String): List<String?> {
    val _sql: String =
        "SELECT DISTINCT epgChannelId FROM epg_programs WHERE serverId=? AND TRIM(epgChannelId) != '' ORDER BY epgChannelId"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.bindText(1, serverId)
        val _result: MutableList<String?> = mutableListOf()
        while (_stmt.step()) {
          // Only column 0 is selected. The result type allows null, so each value is checked with
          // isNull before it is read.
          val _item: String?
          if (_stmt.isNull(0)) {
            _item = null
          } else {
            _item = _stmt.getText(0)
          }
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun currentCount(serverId: String, now: Long): Int {
    // Uses the same start <= now < end window as current but counts across all channels of the
    // server. For example, with now at 1000, a show from 1000 to 2000 is counted and one ending at
    // 1000 is not.
    val _sql: String =
        "SELECT COUNT(*) FROM epg_programs WHERE serverId=? AND startUtcMillis<=? AND endUtcMillis>?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, serverId)
        _argIndex = 2
        _stmt.bindLong(_argIndex, now)
        _argIndex = 3
        // The second now fills the endUtcMillis>? bound, so both comparisons use the same instant.
        _stmt.bindLong(_argIndex, now)
        val _result: Int
        if (_stmt.step()) {
          val _tmp: Int
          _tmp = _stmt.getLong(0).toInt()
          _result = _tmp
        } else {
          _result = 0
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun futureCount(serverId: String, now: Long): Int {
    // Counts starts strictly after now. With now at 1000, a show starting at 1001 is counted here,
    // while one starting at 1000 falls under currentCount.
    val _sql: String = "SELECT COUNT(*) FROM epg_programs WHERE serverId=? AND startUtcMillis>?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, serverId)
        _argIndex = 2
        _stmt.bindLong(_argIndex, now)
        val _result: Int
        if (_stmt.step()) {
          val _tmp: Int
          _tmp = _stmt.getLong(0).toInt()
          _result = _tmp
        } else {
          _result = 0
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Runs as a write in a transaction, removing every program for the server; other servers' rows
   * are untouched.
   */
  public override suspend fun clear(serverId: String): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "DELETE FROM epg_programs WHERE serverId=?"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      _stmt.bindText(1, serverId)
      // A DELETE returns no rows, so a single step runs it and its return value is ignored.
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  public companion object {
    /**
     * Empty because every bound value is a String, a nullable String or a Long, so no type
     * converter classes are required.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}

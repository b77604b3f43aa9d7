package br.com.aldetra.tv.database

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass

@Suppress("UNCHECKED_CAST")
class DiagnosticsDao_Impl(
    private val __db: RoomDatabase,
) : DiagnosticsDao {
    private val __insertAdapterOfDiagnosticEventEntity: EntityInsertAdapter<DiagnosticEventEntity> = object : EntityInsertAdapter<DiagnosticEventEntity>() {
        override fun createQuery(): String = "INSERT OR REPLACE INTO `diagnostic_events` (`id`,`serverId`,`category`,`message`,`timestamp`) VALUES (nullif(?, 0),?,?,?,?)"

        override fun bind(statement: SQLiteStatement, entity: DiagnosticEventEntity) {
            statement.bindLong(1, entity.id)
            entity.serverId.let { if (it == null) statement.bindNull(2) else statement.bindText(2, it) }
            statement.bindText(3, entity.category)
            statement.bindText(4, entity.message)
            statement.bindLong(5, entity.timestamp)
        }
    }

    private val __insertAdapterOfStreamHealthHistoryEntity: EntityInsertAdapter<StreamHealthHistoryEntity> = object : EntityInsertAdapter<StreamHealthHistoryEntity>() {
        override fun createQuery(): String = "INSERT OR REPLACE INTO `stream_health_history` (`id`,`variantId`,`event`,`valueMs`,`timestamp`) VALUES (nullif(?, 0),?,?,?,?)"

        override fun bind(statement: SQLiteStatement, entity: StreamHealthHistoryEntity) {
            statement.bindLong(1, entity.id)
            statement.bindLong(2, entity.variantId)
            statement.bindText(3, entity.event)
            entity.valueMs.let { if (it == null) statement.bindNull(4) else statement.bindLong(4, it) }
            statement.bindLong(5, entity.timestamp)
        }
    }

    private val __insertAdapterOfSyncHistoryEntityAbort: EntityInsertAdapter<SyncHistoryEntity> = object : EntityInsertAdapter<SyncHistoryEntity>() {
        override fun createQuery(): String = "INSERT OR ABORT INTO `sync_history` (`id`,`serverId`,`startedAt`,`finishedAt`,`status`,`liveCount`,`logicalCount`,`vodCount`,`seriesCount`,`epgProgramCount`,`message`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?)"

        override fun bind(statement: SQLiteStatement, entity: SyncHistoryEntity) {
            statement.bindLong(1, entity.id)
            statement.bindText(2, entity.serverId)
            statement.bindLong(3, entity.startedAt)
            entity.finishedAt.let { if (it == null) statement.bindNull(4) else statement.bindLong(4, it) }
            statement.bindText(5, entity.status)
            statement.bindLong(6, entity.liveCount.toLong())
            statement.bindLong(7, entity.logicalCount.toLong())
            statement.bindLong(8, entity.vodCount.toLong())
            statement.bindLong(9, entity.seriesCount.toLong())
            statement.bindLong(10, entity.epgProgramCount.toLong())
            entity.message.let { if (it == null) statement.bindNull(11) else statement.bindText(11, it) }
        }
    }

    private val __updateAdapterOfSyncHistoryEntity: EntityDeleteOrUpdateAdapter<SyncHistoryEntity> = object : EntityDeleteOrUpdateAdapter<SyncHistoryEntity>() {
        override fun createQuery(): String = "UPDATE OR ABORT `sync_history` SET `id` = ?,`serverId` = ?,`startedAt` = ?,`finishedAt` = ?,`status` = ?,`liveCount` = ?,`logicalCount` = ?,`vodCount` = ?,`seriesCount` = ?,`epgProgramCount` = ?,`message` = ? WHERE `id` = ?"

        override fun bind(statement: SQLiteStatement, entity: SyncHistoryEntity) {
            statement.bindLong(1, entity.id)
            statement.bindText(2, entity.serverId)
            statement.bindLong(3, entity.startedAt)
            entity.finishedAt.let { if (it == null) statement.bindNull(4) else statement.bindLong(4, it) }
            statement.bindText(5, entity.status)
            statement.bindLong(6, entity.liveCount.toLong())
            statement.bindLong(7, entity.logicalCount.toLong())
            statement.bindLong(8, entity.vodCount.toLong())
            statement.bindLong(9, entity.seriesCount.toLong())
            statement.bindLong(10, entity.epgProgramCount.toLong())
            entity.message.let { if (it == null) statement.bindNull(11) else statement.bindText(11, it) }
            statement.bindLong(12, entity.id)
        }
    }

    override suspend fun event(item: DiagnosticEventEntity): Unit = performSuspending(__db, false, true) { _connection ->
        __insertAdapterOfDiagnosticEventEntity.insert(_connection, item)
    }

    override suspend fun health(item: StreamHealthHistoryEntity): Unit = performSuspending(__db, false, true) { _connection ->
        __insertAdapterOfStreamHealthHistoryEntity.insert(_connection, item)
    }

    override suspend fun sync(item: SyncHistoryEntity): Long = performSuspending(__db, false, true) { _connection ->
        __insertAdapterOfSyncHistoryEntityAbort.insertAndReturnId(_connection, item)
    }

    override suspend fun updateSync(item: SyncHistoryEntity): Unit = performSuspending(__db, false, true) { _connection ->
        __updateAdapterOfSyncHistoryEntity.handle(_connection, item)
    }

    override suspend fun recent(limit: Int): List<DiagnosticEventEntity> {
        val _sql: String = "SELECT * FROM diagnostic_events ORDER BY timestamp DESC LIMIT ?"
        return performSuspending(__db, true, false) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                var _argIndex: Int = 1
                _stmt.bindLong(_argIndex, limit.toLong())
                readDiagnosticEventEntity(_stmt)
            } finally {
                _stmt.close()
            }
        }
    }

    override suspend fun healthEvents(variantId: Long, limit: Int): List<StreamHealthHistoryEntity> {
        val _sql: String = "SELECT * FROM stream_health_history WHERE variantId=? ORDER BY timestamp DESC LIMIT ?"
        return performSuspending(__db, true, false) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                var _argIndex: Int = 1
                _stmt.bindLong(_argIndex, variantId)
                _argIndex++
                _stmt.bindLong(_argIndex, limit.toLong())
                readStreamHealthHistoryEntity(_stmt)
            } finally {
                _stmt.close()
            }
        }
    }

    override suspend fun lastSync(serverId: String): SyncHistoryEntity? {
        val _sql: String = "SELECT * FROM sync_history WHERE serverId=? ORDER BY startedAt DESC LIMIT 1"
        return performSuspending(__db, true, false) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                var _argIndex: Int = 1
                _stmt.bindText(_argIndex, serverId)
                readSyncHistoryEntity(_stmt).firstOrNull()
            } finally {
                _stmt.close()
            }
        }
    }

    override suspend fun deleteSyncForServer(serverId: String): Unit {
        val _sql: String = "DELETE FROM sync_history WHERE serverId=?"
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

    override suspend fun deleteHealthForServer(serverId: String): Unit {
        val _sql: String = "DELETE FROM stream_health_history WHERE variantId IN (SELECT id FROM channel_variants WHERE serverId=?)"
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

    override suspend fun deleteEventsForServer(serverId: String): Unit {
        val _sql: String = "DELETE FROM diagnostic_events WHERE serverId=?"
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

    private fun readDiagnosticEventEntity(_stmt: SQLiteStatement): List<DiagnosticEventEntity> {
        val _cId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _cServerId: Int = getColumnIndexOrThrow(_stmt, "serverId")
        val _cCategory: Int = getColumnIndexOrThrow(_stmt, "category")
        val _cMessage: Int = getColumnIndexOrThrow(_stmt, "message")
        val _cTimestamp: Int = getColumnIndexOrThrow(_stmt, "timestamp")
        val _result: MutableList<DiagnosticEventEntity> = mutableListOf()
        while (_stmt.step()) {
            _result.add(
                DiagnosticEventEntity(
                    _stmt.getLong(_cId),
                    if (_stmt.isNull(_cServerId)) null else _stmt.getText(_cServerId),
                    _stmt.getText(_cCategory),
                    _stmt.getText(_cMessage),
                    _stmt.getLong(_cTimestamp),
                ),
            )
        }
        return _result
    }

    private fun readStreamHealthHistoryEntity(_stmt: SQLiteStatement): List<StreamHealthHistoryEntity> {
        val _cId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _cVariantId: Int = getColumnIndexOrThrow(_stmt, "variantId")
        val _cEvent: Int = getColumnIndexOrThrow(_stmt, "event")
        val _cValueMs: Int = getColumnIndexOrThrow(_stmt, "valueMs")
        val _cTimestamp: Int = getColumnIndexOrThrow(_stmt, "timestamp")
        val _result: MutableList<StreamHealthHistoryEntity> = mutableListOf()
        while (_stmt.step()) {
            _result.add(
                StreamHealthHistoryEntity(
                    _stmt.getLong(_cId),
                    _stmt.getLong(_cVariantId),
                    _stmt.getText(_cEvent),
                    if (_stmt.isNull(_cValueMs)) null else _stmt.getLong(_cValueMs),
                    _stmt.getLong(_cTimestamp),
                ),
            )
        }
        return _result
    }

    private fun readSyncHistoryEntity(_stmt: SQLiteStatement): List<SyncHistoryEntity> {
        val _cId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _cServerId: Int = getColumnIndexOrThrow(_stmt, "serverId")
        val _cStartedAt: Int = getColumnIndexOrThrow(_stmt, "startedAt")
        val _cFinishedAt: Int = getColumnIndexOrThrow(_stmt, "finishedAt")
        val _cStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _cLiveCount: Int = getColumnIndexOrThrow(_stmt, "liveCount")
        val _cLogicalCount: Int = getColumnIndexOrThrow(_stmt, "logicalCount")
        val _cVodCount: Int = getColumnIndexOrThrow(_stmt, "vodCount")
        val _cSeriesCount: Int = getColumnIndexOrThrow(_stmt, "seriesCount")
        val _cEpgProgramCount: Int = getColumnIndexOrThrow(_stmt, "epgProgramCount")
        val _cMessage: Int = getColumnIndexOrThrow(_stmt, "message")
        val _result: MutableList<SyncHistoryEntity> = mutableListOf()
        while (_stmt.step()) {
            _result.add(
                SyncHistoryEntity(
                    _stmt.getLong(_cId),
                    _stmt.getText(_cServerId),
                    _stmt.getLong(_cStartedAt),
                    if (_stmt.isNull(_cFinishedAt)) null else _stmt.getLong(_cFinishedAt),
                    _stmt.getText(_cStatus),
                    _stmt.getLong(_cLiveCount).toInt(),
                    _stmt.getLong(_cLogicalCount).toInt(),
                    _stmt.getLong(_cVodCount).toInt(),
                    _stmt.getLong(_cSeriesCount).toInt(),
                    _stmt.getLong(_cEpgProgramCount).toInt(),
                    if (_stmt.isNull(_cMessage)) null else _stmt.getText(_cMessage),
                ),
            )
        }
        return _result
    }

    companion object {
        fun getRequiredConverters(): List<KClass<*>> = emptyList()
    }
}

/*
 * Declares the Room reads and writes for diagnostic records: free-form events, per-variant stream
 * health samples and per-server sync runs. Events and health samples overwrite any row with a
 * clashing key. Sync rows are inserted plainly and can later be changed with updateSync. The three
 * deletes clear one server's data. Health rows are found through channel_variants, so
 * deleteHealthForServer only matches while that table still lists the server's variants.
 */
package br.com.aldetra.tv.database

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update

@Dao
interface DiagnosticsDao {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun event(item: DiagnosticEventEntity)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun health(item: StreamHealthHistoryEntity)

    /**
     * With no conflict strategy the default ABORT applies, so a clashing key throws; the returned
     * Long is the new row id.
     */
    @Insert
    suspend fun sync(item: SyncHistoryEntity): Long

    @Update
    suspend fun updateSync(item: SyncHistoryEntity)

    @Query("SELECT * FROM diagnostic_events ORDER BY timestamp DESC LIMIT :limit")
    suspend fun recent(limit: Int = 200): List<DiagnosticEventEntity>

    @Query("SELECT * FROM stream_health_history WHERE variantId=:variantId ORDER BY timestamp DESC LIMIT :limit")
    suspend fun healthEvents(variantId: Long, limit: Int = 100): List<StreamHealthHistoryEntity>

    /**
     * Newest run by start time, or null when the server has no sync rows.
     */
    @Query("SELECT * FROM sync_history WHERE serverId=:serverId ORDER BY startedAt DESC LIMIT 1")
    suspend fun lastSync(serverId: String): SyncHistoryEntity?

    @Query("DELETE FROM sync_history WHERE serverId=:serverId")
    suspend fun deleteSyncForServer(serverId: String)

    @Query("DELETE FROM stream_health_history WHERE variantId IN (SELECT id FROM channel_variants WHERE serverId=:serverId)")
    suspend fun deleteHealthForServer(serverId: String)

    @Query("DELETE FROM diagnostic_events WHERE serverId=:serverId")
    suspend fun deleteEventsForServer(serverId: String)
}

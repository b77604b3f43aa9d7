/*
 * Room queries for server profile rows: suspend calls read or write once, while Flow queries
 * re-emit whenever the table changes.
 */
package br.com.aldetra.tv.database

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface ServerDao {
    /**
     * Newest profiles come first, ordered by createdAt.
     */
    @Query("SELECT * FROM server_profiles ORDER BY createdAt DESC")
    fun observeAll(): Flow<List<ServerProfileEntity>>

    @Query("SELECT * FROM server_profiles WHERE id = :id LIMIT 1")
    suspend fun get(id: String): ServerProfileEntity?

    @Query("SELECT * FROM server_profiles WHERE isActive = 1 LIMIT 1")
    fun observeActive(): Flow<ServerProfileEntity?>

    /**
     * LIMIT 1 returns one row if several are flagged active; with none, it returns null.
     */
    @Query("SELECT * FROM server_profiles WHERE isActive = 1 LIMIT 1")
    suspend fun active(): ServerProfileEntity?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsert(item: ServerProfileEntity)

    /**
     * Delete matches the row by its primary key id.
     */
    @Delete
    suspend fun delete(item: ServerProfileEntity)

    /**
     * Nothing is updated if no row has this id.
     */
    @Query("UPDATE server_profiles SET lastSyncAt = :at WHERE id = :id")
    suspend fun setLastSync(id: String, at: Long)

    @Query("SELECT * FROM server_profiles")
    suspend fun allNow(): List<ServerProfileEntity>

    // Marks only the given server as active, all others inactive
    @Query("UPDATE server_profiles SET isActive = CASE WHEN id = :id THEN 1 ELSE 0 END")
    suspend fun activate(id: String)
}

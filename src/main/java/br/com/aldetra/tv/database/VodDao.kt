/*
 * Stores and reads per-server VOD items and categories through Room. Either table can be cleared
 * for one server and refilled with REPLACE inserts, which overwrite any row sharing a key. The
 * Flow queries re-emit whenever their table changes. The get, categoriesNow and search reads
 * return once. The search matches name as a substring, case-insensitively for ASCII under SQLite
 * LIKE, and returns at most limit rows.
 */
package br.com.aldetra.tv.database

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface VodDao {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertItems(items: List<VodItemEntity>)

    @Query("DELETE FROM vod_items WHERE serverId=:serverId")
    suspend fun deleteServerItems(serverId: String)

    @Query("DELETE FROM vod_categories WHERE serverId=:serverId")
    suspend fun deleteServerCategories(serverId: String)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertCategories(items: List<VodCategoryEntity>)

    @Query("SELECT * FROM vod_items WHERE serverId=:serverId ORDER BY name")
    fun all(serverId: String): Flow<List<VodItemEntity>>

    @Query("SELECT * FROM vod_categories WHERE serverId=:serverId ORDER BY name")
    fun categories(serverId: String): Flow<List<VodCategoryEntity>>

    @Query("SELECT * FROM vod_categories WHERE serverId=:serverId ORDER BY name")
    suspend fun categoriesNow(serverId: String): List<VodCategoryEntity>

    /**
     * Matches on id alone, ignoring serverId; returns null when absent.
     */
    @Query("SELECT * FROM vod_items WHERE id=:id LIMIT 1")
    suspend fun get(id: String): VodItemEntity?

    @Query("SELECT * FROM vod_items WHERE serverId=:serverId AND name LIKE '%' || :query || '%' ORDER BY name LIMIT :limit")
    suspend fun search(serverId: String, query: String, limit: Int = 50): List<VodItemEntity>
}

/*
 * Room access to series categories, series items and episodes, scoped by server id or series id.
 * Flow reads emit again when their tables change, and suspend reads return a single snapshot.
 * Inserts replace rows whose primary key clashes.
 */
package br.com.aldetra.tv.database

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface SeriesDao {
    @Query("SELECT * FROM series_categories WHERE serverId = :serverId ORDER BY name")
    fun categories(serverId: String): Flow<List<SeriesCategoryEntity>>

    @Query("SELECT * FROM series_categories WHERE serverId = :serverId ORDER BY name")
    suspend fun categoriesNow(serverId: String): List<SeriesCategoryEntity>

    /**
     * An empty query skips the name filter. Otherwise LIKE matches the text anywhere in the name,
     * case-insensitively for ASCII, so "man" finds "Batman". At most limit rows come back, 50 by
     * default.
     */
    @Query(
        """
        SELECT * FROM series_items
        WHERE serverId = :serverId AND (:query = '' OR name LIKE '%' || :query || '%')
        ORDER BY name
        LIMIT :limit
        """,
    )
    suspend fun search(serverId: String, query: String, limit: Int = 50): List<SeriesItemEntity>

    @Query("SELECT * FROM series_items WHERE id = :id")
    suspend fun get(id: String): SeriesItemEntity?

    @Query("SELECT * FROM episodes WHERE id = :id")
    suspend fun episode(id: String): EpisodeEntity?

    @Query("SELECT * FROM series_items WHERE serverId = :serverId ORDER BY name")
    fun all(serverId: String): Flow<List<SeriesItemEntity>>

    /**
     * Each of these deletes clears one table, so clearing a server fully needs all three calls.
     */
    @Query("DELETE FROM series_items WHERE serverId = :serverId")
    suspend fun deleteServerItems(serverId: String)

    @Query("DELETE FROM episodes WHERE serverId = :serverId")
    suspend fun deleteServerEpisodes(serverId: String)

    @Query("DELETE FROM series_categories WHERE serverId = :serverId")
    suspend fun deleteServerCategories(serverId: String)

    /**
     * This query has no ORDER BY, so the order of episodes is not defined.
     */
    @Query("SELECT * FROM episodes WHERE seriesId = :seriesId")
    fun episodes(seriesId: String): Flow<List<EpisodeEntity>>

    /**
     * REPLACE deletes any row with the same key and then inserts the new one, so the old row is
     * overwritten as a whole.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertItems(items: List<SeriesItemEntity>)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertEpisodes(items: List<EpisodeEntity>)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertCategories(items: List<SeriesCategoryEntity>)
}

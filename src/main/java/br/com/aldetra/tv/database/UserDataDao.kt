/*
 * Keeps per-profile favorites, playback progress and watch history in three Room tables, mostly
 * addressed by profileId, type and itemId. The REPLACE inserts overwrite any row with a clashing
 * key, so saving an item again replaces it. Flow queries re-emit when their table changes, while
 * the suspend reads return one snapshot. Each table also has a prefix delete matching either a
 * profileId start or an itemId substring.
 */
package br.com.aldetra.tv.database

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface UserDataDao {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun favorite(item: FavoriteEntity)

    /**
     * Deletes rows matching all three columns; no match simply deletes nothing.
     */
    @Query("DELETE FROM favorites WHERE profileId=:profileId AND type=:type AND itemId=:itemId")
    suspend fun unfavorite(profileId: String, type: String, itemId: String)

    @Query("SELECT * FROM favorites WHERE profileId=:profileId ORDER BY createdAt DESC")
    fun favorites(profileId: String): Flow<List<FavoriteEntity>>

    @Query("SELECT * FROM favorites WHERE profileId=:profileId ORDER BY createdAt DESC")
    suspend fun favoritesNow(profileId: String): List<FavoriteEntity>

    /**
     * Either condition deletes a row: prefix "abc" removes profileId "abc-1" and also itemId
     * "x-abc-9" for any profile. Percent or underscore characters in prefix act as LIKE wildcards.
     */
    @Query("DELETE FROM favorites WHERE profileId LIKE :prefix || '%' OR itemId LIKE '%' || :prefix || '%'")
    suspend fun deleteFavoritesByPrefix(prefix: String)

    /**
     * EXISTS gives 0 or 1, which Room maps to the Boolean.
     */
    @Query("SELECT EXISTS(SELECT 1 FROM favorites WHERE profileId=:profileId AND type=:type AND itemId=:itemId)")
    suspend fun isFavorite(profileId: String, type: String, itemId: String): Boolean

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun progress(item: PlaybackProgressEntity)

    /**
     * Returns null when this profile has no progress row for the item.
     */
    @Query("SELECT * FROM playback_progress WHERE profileId=:profileId AND type=:type AND itemId=:itemId LIMIT 1")
    suspend fun progress(profileId: String, type: String, itemId: String): PlaybackProgressEntity?

    @Query("SELECT * FROM playback_progress WHERE profileId=:profileId ORDER BY updatedAt DESC LIMIT :limit")
    fun continueWatching(profileId: String, limit: Int = 30): Flow<List<PlaybackProgressEntity>>

    /**
     * Only SERIES and EPISODE rows, newest first, with no row limit.
     */
    @Query("SELECT * FROM playback_progress WHERE profileId=:profileId AND type IN ('SERIES','EPISODE') ORDER BY updatedAt DESC")
    fun episodeProgress(profileId: String): Flow<List<PlaybackProgressEntity>>

    @Query("DELETE FROM playback_progress WHERE profileId LIKE :prefix || '%' OR itemId LIKE '%' || :prefix || '%'")
    suspend fun deleteProgressByPrefix(prefix: String)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun history(item: WatchHistoryEntity)

    @Query("SELECT * FROM watch_history WHERE profileId=:profileId ORDER BY lastWatchedAt DESC LIMIT :limit")
    fun history(profileId: String, limit: Int = 50): Flow<List<WatchHistoryEntity>>

    /**
     * Newest LIVE entry whose itemId starts with serverPrefix, or null.
     */
    @Query("SELECT * FROM watch_history WHERE profileId=:profileId AND type='LIVE' AND itemId LIKE :serverPrefix || '%' ORDER BY lastWatchedAt DESC LIMIT 1")
    suspend fun lastLiveHistory(profileId: String, serverPrefix: String): WatchHistoryEntity?

    @Query("DELETE FROM watch_history WHERE profileId LIKE :prefix || '%' OR itemId LIKE '%' || :prefix || '%'")
    suspend fun deleteHistoryByPrefix(prefix: String)

    /**
     * Clears only this profile's history; favorites and progress stay.
     */
    @Query("DELETE FROM watch_history WHERE profileId=:profileId")
    suspend fun clearHistory(profileId: String)
}

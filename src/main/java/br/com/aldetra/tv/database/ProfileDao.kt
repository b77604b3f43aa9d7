/*
 * Room DAO covering two tables: user_profiles, where isActive marks the current profile, and
 * content_blocks, the per-profile list of blocked items. The Flow queries emit again whenever
 * their table changes. The suspend queries read a single snapshot. The activate query rewrites
 * every row, so an id that matches no profile leaves none active.
 */
package br.com.aldetra.tv.database

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface ProfileDao {
    /**
     * Oldest profiles come first, and rows created at the same moment are ordered by name with
     * case folded.
     */
    @Query("SELECT * FROM user_profiles ORDER BY createdAt ASC, name COLLATE NOCASE ASC")
    fun profiles(): Flow<List<UserProfileEntity>>

    /**
     * Emits null while no profile is active.
     */
    @Query("SELECT * FROM user_profiles WHERE isActive = 1 LIMIT 1")
    fun observeActive(): Flow<UserProfileEntity?>

    @Query("SELECT * FROM user_profiles WHERE isActive = 1 LIMIT 1")
    suspend fun active(): UserProfileEntity?

    @Query("SELECT * FROM user_profiles ORDER BY createdAt ASC, name COLLATE NOCASE ASC")
    suspend fun profilesNow(): List<UserProfileEntity>

    /**
     * REPLACE deletes the row that conflicts and inserts the new one, rather than failing.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsert(item: UserProfileEntity)

    // Marks the given profile as the only active one
    @Query("UPDATE user_profiles SET isActive = CASE WHEN id = :id THEN 1 ELSE 0 END")
    suspend fun activate(id: String)

    @Query("SELECT COUNT(*) FROM user_profiles")
    suspend fun count(): Int

    @Query("SELECT itemId FROM content_blocks WHERE profileId = :profileId AND type = :type")
    fun blockedItemIds(profileId: String, type: String): Flow<List<String>>

    /**
     * EXISTS yields 0 or 1, which Room maps to false or true.
     */
    @Query("SELECT EXISTS(SELECT 1 FROM content_blocks WHERE profileId = :profileId AND type = :type AND itemId = :itemId)")
    suspend fun isBlocked(profileId: String, type: String, itemId: String): Boolean

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun block(item: ContentBlockEntity)

    @Query("DELETE FROM content_blocks WHERE profileId = :profileId AND type = :type AND itemId = :itemId")
    suspend fun unblock(profileId: String, type: String, itemId: String)

    /**
     * Matches every profileId that starts with prefix; a % or _ inside prefix also acts as a LIKE
     * wildcard.
     */
    @Query("DELETE FROM content_blocks WHERE profileId LIKE :prefix || '%'")
    suspend fun deleteBlocksByPrefix(prefix: String)
}

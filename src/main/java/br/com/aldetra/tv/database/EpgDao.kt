/*
 * Declares the Room queries over epg_programs. Every read and the delete filter on serverId. Time
 * filters compare against a now value in UTC milliseconds that the caller passes in. upcoming
 * returns a Flow that emits again when the table changes, while the other reads are one-shot
 * suspend calls.
 */
package br.com.aldetra.tv.database

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface EpgDao {

    /**
     * REPLACE drops any existing row that clashes on a key or unique constraint and writes the new
     * one in its place.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(items: List<EpgProgramEntity>)

    @Query("SELECT COUNT(*) FROM epg_programs WHERE serverId=:serverId")
    suspend fun count(serverId: String): Int

    /**
     * A program already running still qualifies because only its end must be after now. For
     * example, a 10:00–11:00 show is included when now is 10:30.
     */
    @Query("SELECT * FROM epg_programs WHERE serverId=:serverId AND epgChannelId=:epgId AND endUtcMillis>:now ORDER BY startUtcMillis LIMIT :limit")
    fun upcoming(serverId: String, epgId: String, now: Long, limit: Int = 50): Flow<List<EpgProgramEntity>>

    /**
     * Uses the half-open window start <= now < end, so a show that ends exactly at now does not
     * match. If entries overlap, the latest start wins.
     */
    @Query("SELECT * FROM epg_programs WHERE serverId=:serverId AND epgChannelId=:epgId AND startUtcMillis<=:now AND endUtcMillis>:now ORDER BY startUtcMillis DESC LIMIT 1")
    suspend fun current(serverId: String, epgId: String, now: Long): EpgProgramEntity?

    @Query("SELECT * FROM epg_programs WHERE serverId=:serverId AND title LIKE '%' || :query || '%' AND endUtcMillis>:now ORDER BY startUtcMillis LIMIT :limit")
    suspend fun search(serverId: String, query: String, now: Long, limit: Int = 50): List<EpgProgramEntity>

    /**
     * COUNT(DISTINCT) skips NULL ids but counts blank ones, which channelIds filters out.
     */
    @Query("SELECT COUNT(DISTINCT epgChannelId) FROM epg_programs WHERE serverId=:serverId")
    suspend fun channelCount(serverId: String): Int

    /**
     * Blank and whitespace-only ids are dropped. NULL ids drop out too, since TRIM(NULL) != '' is
     * NULL.
     */
    @Query("SELECT DISTINCT epgChannelId FROM epg_programs WHERE serverId=:serverId AND TRIM(epgChannelId) != '' ORDER BY epgChannelId")
    suspend fun channelIds(serverId: String): List<String?>

    @Query("SELECT COUNT(*) FROM epg_programs WHERE serverId=:serverId AND startUtcMillis<=:now AND endUtcMillis>:now")
    suspend fun currentCount(serverId: String, now: Long): Int

    /**
     * Only strictly later starts count, so a show that starts at now is counted by currentCount
     * instead.
     */
    @Query("SELECT COUNT(*) FROM epg_programs WHERE serverId=:serverId AND startUtcMillis>:now")
    suspend fun futureCount(serverId: String, now: Long): Int

    @Query("DELETE FROM epg_programs WHERE serverId=:serverId")
    suspend fun clear(serverId: String)
}

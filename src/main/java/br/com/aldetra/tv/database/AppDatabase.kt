/*
 * Declares the app's Room database: the entity list sets the tables, Room generates the code
 * behind the abstract DAO getters, and the companion builds the single file "aldetra.db". The
 * schema is at version 3. A file made at version 1 opens through MIGRATION_1_2 and then
 * MIGRATION_2_3, and a file made at version 2 opens through MIGRATION_2_3 alone. Each migration
 * moves the schema up by exactly one version.
 */
package br.com.aldetra.tv.database

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

/**
 * Raising version without adding a matching Migration makes Room throw when it opens an older
 * file, because the builder below sets no destructive fallback.
 */
@Database(
    entities = [
        ServerProfileEntity::class,
        RawLiveCategoryEntity::class,
        RawLiveChannelEntity::class,
        CanonicalChannelEntity::class,
        ChannelMappingEntity::class,
        ChannelVariantEntity::class,
        ChannelCustomizationEntity::class,
        CategoryCustomizationEntity::class,
        CustomCategoryEntity::class,
        CategoryMembershipEntity::class,
        MyTvChannelEntity::class,
        MyTvSourceEntity::class,
        VodCategoryEntity::class,
        VodItemEntity::class,
        SeriesCategoryEntity::class,
        SeriesItemEntity::class,
        EpisodeEntity::class,
        EpgProgramEntity::class,
        FavoriteEntity::class,
        WatchHistoryEntity::class,
        PlaybackProgressEntity::class,
        StreamHealthHistoryEntity::class,
        SyncHistoryEntity::class,
        DiagnosticEventEntity::class,
        UserProfileEntity::class,
        ContentBlockEntity::class
    ],
    version = 3,
    exportSchema = true
)
abstract class AppDatabase : RoomDatabase() {

    /**
     * Room generates each DAO implementation, and every getter works against this same open
     * database.
     */
    abstract fun liveDao(): LiveDao
    abstract fun epgDao(): EpgDao
    abstract fun vodDao(): VodDao
    abstract fun seriesDao(): SeriesDao
    abstract fun userDataDao(): UserDataDao
    abstract fun profileDao(): ProfileDao
    abstract fun serverDao(): ServerDao
    abstract fun diagnosticsDao(): DiagnosticsDao

    companion object {
        val MIGRATION_1_2 = object : Migration(1, 2) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // The DEFAULT 0 lets rows that existed before the migration satisfy NOT NULL and
                // read as not hidden, since Room stores a Boolean as INTEGER 0 or 1.
                db.execSQL("ALTER TABLE channel_customizations ADD COLUMN hidden INTEGER NOT NULL DEFAULT 0")
            }
        }

        val MIGRATION_2_3 = object : Migration(2, 3) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // Room checks the migrated schema against the entities when it opens the file, so
                // the column names, types, nullability and keys written here must stay identical
                // to MyTvChannelEntity and MyTvSourceEntity.
                db.execSQL(
                    """
                    CREATE TABLE IF NOT EXISTS `my_tv_channels` (
                        `id` TEXT NOT NULL,
                        `profileId` TEXT NOT NULL,
                        `serverId` TEXT NOT NULL,
                        `lineupIndex` INTEGER NOT NULL,
                        `channelNumber` INTEGER,
                        `canonicalKey` TEXT,
                        `displayName` TEXT NOT NULL,
                        `logoUrl` TEXT,
                        `sortOrder` INTEGER NOT NULL,
                        `createdAt` INTEGER NOT NULL,
                        `updatedAt` INTEGER NOT NULL,
                        PRIMARY KEY(`id`)
                    )
                    """.trimIndent()
                )
                db.execSQL("CREATE INDEX IF NOT EXISTS `index_my_tv_channels_profileId` ON `my_tv_channels` (`profileId`)")
                db.execSQL("CREATE INDEX IF NOT EXISTS `index_my_tv_channels_serverId` ON `my_tv_channels` (`serverId`)")
                // This allows at most one row for each combination of profile, server and
                // lineupIndex, so a second insert with the same triple breaks the constraint.
                db.execSQL(
                    "CREATE UNIQUE INDEX IF NOT EXISTS `index_my_tv_channels_profileId_serverId_lineupIndex` " +
                        "ON `my_tv_channels` (`profileId`, `serverId`, `lineupIndex`)"
                )
                // The composite primary key lets a logical channel appear only once under each
                // virtual channel.
                db.execSQL(
                    """
                    CREATE TABLE IF NOT EXISTS `my_tv_sources` (
                        `virtualChannelId` TEXT NOT NULL,
                        `logicalChannelId` TEXT NOT NULL,
                        `sourcePriority` INTEGER NOT NULL,
                        PRIMARY KEY(`virtualChannelId`, `logicalChannelId`)
                    )
                    """.trimIndent()
                )
                db.execSQL("CREATE INDEX IF NOT EXISTS `index_my_tv_sources_virtualChannelId` ON `my_tv_sources` (`virtualChannelId`)")
                db.execSQL("CREATE INDEX IF NOT EXISTS `index_my_tv_sources_logicalChannelId` ON `my_tv_sources` (`logicalChannelId`)")
            }
        }

        /**
         * Passing applicationContext keeps the database from holding on to an Activity. Each call
         * builds a new instance, so callers should create it once and share it.
         */
        fun create(context: Context): AppDatabase =
            Room.databaseBuilder(
                context.applicationContext,
                AppDatabase::class.java,
                "aldetra.db"
            )
                .addMigrations(MIGRATION_1_2, MIGRATION_2_3)
                .build()
    }
}

/*
 * Implements the Room database behind AppDatabase. It creates a SQLite schema of 26 tables and
 * their indexes, checks an existing file against that same schema, and gives out one shared
 * instance per DAO type. The Room base class decides when each part runs: createOpenDelegate
 * supplies the object whose createAllTables builds a new file, whose onPreMigrate and
 * onValidateSchema run around migrations, and whose onOpen connects the invalidation tracker. The
 * table names appear again in the drop, validate, tracker and clear lists. A table added to one of
 * these lists has to be added to every one of them, or creation, validation, change notification
 * and clearing stop agreeing. DAO instances are built lazily from this object and reused after
 * that.
 */
package br.com.aldetra.tv.database

import androidx.room.InvalidationTracker
import androidx.room.RoomDatabase
import androidx.room.RoomOpenDelegate
import androidx.room.migration.AutoMigrationSpec
import androidx.room.migration.Migration
import androidx.room.util.dropFtsSyncTriggers
import androidx.room.util.TableInfo
import androidx.room.util.TableInfo.Companion.read
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.execSQL
import kotlin.reflect.KClass

/**
 * Subclass of AppDatabase that the base class drives through the overrides below. It has no
 * mutable state of its own apart from the lazy DAO holders, and the schema it describes is fixed
 * in string literals and TableInfo objects. When an entity changes, the CREATE statement, the
 * validation block and the name lists all have to change together.
 */
@Suppress(names = ["CAST_NEVER_SUCCEEDS", "UNCHECKED_CAST"])
internal class AppDatabase_Impl : AppDatabase() {
  /**
   * Each DAO holder uses Kotlin's default lazy, which is synchronized. The implementation is built
   * at most once, even if several threads ask for it at the same moment, and it is built only when
   * its accessor is first called. Passing this gives the DAO the database instance it belongs to,
   * so every DAO shares this database's connections and tracker.
   */
  private val _serverDao: Lazy<ServerDao> = lazy {
    ServerDao_Impl(this)
  }

  private val _liveDao: Lazy<LiveDao> = lazy {
    LiveDao_Impl(this)
  }

  private val _vodDao: Lazy<VodDao> = lazy {
    VodDao_Impl(this)
  }

  private val _seriesDao: Lazy<SeriesDao> = lazy {
    SeriesDao_Impl(this)
  }

  private val _epgDao: Lazy<EpgDao> = lazy {
    EpgDao_Impl(this)
  }

  private val _profileDao: Lazy<ProfileDao> = lazy {
    ProfileDao_Impl(this)
  }

  private val _userDataDao: Lazy<UserDataDao> = lazy {
    UserDataDao_Impl(this)
  }

  private val _diagnosticsDao: Lazy<DiagnosticsDao> = lazy {
    DiagnosticsDao_Impl(this)
  }

  /**
   * Builds the one delegate the base class consults when it opens the file. Table creation,
   * dropping, validation and the open and migration hooks all live in the anonymous object below.
   * The method returns that object without any further setup.
   */
  protected override fun createOpenDelegate(): RoomOpenDelegate {
    // The first argument is the schema version, 3. The second string is the identity hash, and it
    // is the same literal that createAllTables writes into room_master_table, so a file created by
    // this code stores the identity this delegate expects. If one literal changes, the other must
    // change with it. This class reads the third string nowhere else.
    val _openDelegate: RoomOpenDelegate = object : RoomOpenDelegate(3, "4c1ce3e7d47d6f09267c1ecba0f50f44", "7abb71457856070d7fe43f9e355d4422") {
      // Runs against a new file to create every table and index. Each statement uses IF NOT
      // EXISTS, so objects that already exist are skipped instead of causing an error. An existing
      // table that has different columns is left as it is, and onValidateSchema is what catches
      // that mismatch. Each table is created before its indexes because an index needs its table
      // to exist.
      public override fun createAllTables(connection: SQLiteConnection): Unit {
        // Server rows are keyed by a text id that the caller supplies, not one SQLite generates.
        // Columns such as status, expiresAt and lastSyncAt accept NULL. outputFormats and
        // createdAt are NOT NULL, so every insert must give them a value.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `server_profiles` (`id` TEXT NOT NULL, `name` TEXT NOT NULL, `baseUrl` TEXT NOT NULL, `isActive` INTEGER NOT NULL, `status` TEXT, `expiresAt` INTEGER, `activeConnections` INTEGER, `maxConnections` INTEGER, `outputFormats` TEXT NOT NULL, `serverTimeZone` TEXT, `preferredRegion` TEXT, `lastSyncAt` INTEGER, `createdAt` INTEGER NOT NULL, PRIMARY KEY(`id`))")
        // The index on isActive is not unique. Any number of rows may share the same value, so the
        // schema itself places no limit on how many server profiles are marked active at once.
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_server_profiles_isActive` ON `server_profiles` (`isActive`)")
        // The composite primary key (serverId, categoryId) lets a categoryId appear once per
        // server. Category "5" on server A and category "5" on server B are two separate rows, but
        // a second "5" on server A conflicts.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `raw_live_categories` (`serverId` TEXT NOT NULL, `categoryId` TEXT NOT NULL, `name` TEXT NOT NULL, `parentId` TEXT, PRIMARY KEY(`serverId`, `categoryId`))")
        // onValidateSchema expects an index on serverId alone, under exactly this name. Renaming
        // it or dropping it in only one of the two places makes validation fail when the file is
        // opened.
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_raw_live_categories_serverId` ON `raw_live_categories` (`serverId`)")
        // Raw channels get a generated INTEGER id with AUTOINCREMENT, so SQLite never reuses an
        // id. If rows 1 to 10 exist and row 10 is deleted, the next insert still gets 11.
        // streamId, stableIdentity, lastSeenAt, tvArchive and isRemoved are NOT NULL, so every
        // insert must supply them. None of these columns carries a uniqueness constraint.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `raw_live_channels` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `serverId` TEXT NOT NULL, `streamId` INTEGER NOT NULL, `name` TEXT NOT NULL, `streamIcon` TEXT, `epgChannelId` TEXT, `categoryId` TEXT, `added` INTEGER, `tvArchive` INTEGER NOT NULL, `directSource` TEXT, `containerExtension` TEXT, `stableIdentity` TEXT NOT NULL, `lastSeenAt` INTEGER NOT NULL, `isRemoved` INTEGER NOT NULL)")
        // This is the first of five single-column indexes, on serverId, streamId, categoryId,
        // epgChannelId and stableIdentity. None is unique, so two raw rows may share a
        // stableIdentity or a streamId. Lookups or filters on any of these columns can use an
        // index instead of scanning the table.
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_raw_live_channels_serverId` ON `raw_live_channels` (`serverId`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_raw_live_channels_streamId` ON `raw_live_channels` (`streamId`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_raw_live_channels_categoryId` ON `raw_live_channels` (`categoryId`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_raw_live_channels_epgChannelId` ON `raw_live_channels` (`epgChannelId`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_raw_live_channels_stableIdentity` ON `raw_live_channels` (`stableIdentity`)")
        // Canonical channels use a text id as their primary key and also carry canonicalKey, which
        // the unique index below limits to one row per server. confidence, sortOrder, createdAt
        // and updatedAt are NOT NULL integers, while channelNumber, logoUrl and originalCategoryId
        // may be NULL.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `canonical_channels` (`id` TEXT NOT NULL, `serverId` TEXT NOT NULL, `canonicalKey` TEXT NOT NULL, `displayName` TEXT NOT NULL, `logoUrl` TEXT, `originalCategoryId` TEXT, `mappingSource` TEXT NOT NULL, `confidence` INTEGER NOT NULL, `sortOrder` INTEGER NOT NULL, `channelNumber` INTEGER, `createdAt` INTEGER NOT NULL, `updatedAt` INTEGER NOT NULL, PRIMARY KEY(`id`))")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_canonical_channels_serverId` ON `canonical_channels` (`serverId`)")
        // The index on sortOrder is not unique, so several canonical channels may share a
        // sortOrder. The index does not break such ties.
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_canonical_channels_sortOrder` ON `canonical_channels` (`sortOrder`)")
        // The unique index on (serverId, canonicalKey) allows one canonical row per key per
        // server. Inserting key "news" twice for server A fails unless the insert uses a conflict
        // clause that replaces or ignores. The same key under server B is a separate, allowed row.
        connection.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_canonical_channels_serverId_canonicalKey` ON `canonical_channels` (`serverId`, `canonicalKey`)")
        // Mappings get an autoincrement id, but the unique index on the next line is what
        // identifies a mapping: the pair (serverId, rawStableIdentity). source, confidence,
        // ignored and createdAt are NOT NULL, so every mapping must state each of them.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `channel_mappings` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `serverId` TEXT NOT NULL, `rawStableIdentity` TEXT NOT NULL, `canonicalKey` TEXT NOT NULL, `source` TEXT NOT NULL, `confidence` INTEGER NOT NULL, `ignored` INTEGER NOT NULL, `createdAt` INTEGER NOT NULL)")
        // A raw identity maps to at most one row per server. Writing a second mapping for the same
        // pair conflicts, so changing a mapping means updating or replacing the existing row
        // rather than adding a new one.
        connection.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_channel_mappings_serverId_rawStableIdentity` ON `channel_mappings` (`serverId`, `rawStableIdentity`)")
        // canonicalKey is indexed without uniqueness. Many raw identities may point at the same
        // canonical key, for example three raw feeds that all map to one key.
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_channel_mappings_canonicalKey` ON `channel_mappings` (`canonicalKey`)")
        // Variants store declared attributes (resolutionClass and codec are NOT NULL, fps is
        // nullable) next to observed ones (observedWidth through observedBitrate, all nullable).
        // observedFps is the only REAL column in the schema. healthScore, failureCount,
        // manualPriority and the isBackup, isEnabled and isPrimary flags are NOT NULL, while
        // lastFailureAt and lastSuccessAt may be NULL.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `channel_variants` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `serverId` TEXT NOT NULL, `logicalChannelId` TEXT NOT NULL, `rawChannelId` INTEGER NOT NULL, `streamId` INTEGER NOT NULL, `sourceName` TEXT NOT NULL, `region` TEXT, `resolutionClass` TEXT NOT NULL, `codec` TEXT NOT NULL, `fps` INTEGER, `isBackup` INTEGER NOT NULL, `isEnabled` INTEGER NOT NULL, `isPrimary` INTEGER NOT NULL, `manualPriority` INTEGER NOT NULL, `containerExtension` TEXT, `observedWidth` INTEGER, `observedHeight` INTEGER, `observedCodec` TEXT, `observedFps` REAL, `observedBitrate` INTEGER, `healthScore` INTEGER NOT NULL, `failureCount` INTEGER NOT NULL, `lastFailureAt` INTEGER, `lastSuccessAt` INTEGER)")
        // This index groups all variants of one logical channel for lookup. It is not unique,
        // because one logical channel may have several variants.
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_channel_variants_logicalChannelId` ON `channel_variants` (`logicalChannelId`)")
        // The unique index on (serverId, rawChannelId) lets each raw channel on a server back at
        // most one variant row. Raw id 7 on server A can appear once, and raw id 7 on server B is
        // a separate row. The schema places no uniqueness on isPrimary, so the database does not
        // enforce one primary variant per logical channel.
        connection.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_channel_variants_serverId_rawChannelId` ON `channel_variants` (`serverId`, `rawChannelId`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_channel_variants_streamId` ON `channel_variants` (`streamId`)")
        // Stores per-profile overrides for a logical channel. Every override column except hidden
        // is nullable, so a row can set, say, only customName and leave the others NULL. hidden
        // must be written on every insert.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `channel_customizations` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `profileId` TEXT NOT NULL, `logicalChannelId` TEXT NOT NULL, `customName` TEXT, `customLogoUrl` TEXT, `hidden` INTEGER NOT NULL, `regionOverride` TEXT, `qualityOverride` TEXT, `codecOverride` TEXT, `preferredVariantId` INTEGER, `epgChannelIdOverride` TEXT, `customNumber` INTEGER)")
        // The unique index on (profileId, logicalChannelId) allows one customization row per
        // profile and channel. Repeated edits therefore have to update or replace that row, not
        // insert another one.
        connection.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_channel_customizations_profileId_logicalChannelId` ON `channel_customizations` (`profileId`, `logicalChannelId`)")
        // Category overrides are keyed by server, not by profile, unlike channel customizations.
        // hidden and sortOrder are NOT NULL, while customName may be NULL.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `category_customizations` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `serverId` TEXT NOT NULL, `categoryId` TEXT NOT NULL, `customName` TEXT, `hidden` INTEGER NOT NULL, `sortOrder` INTEGER NOT NULL)")
        // The unique index on (serverId, categoryId) allows one override row per category per
        // server. A second insert for the same pair conflicts.
        connection.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_category_customizations_serverId_categoryId` ON `category_customizations` (`serverId`, `categoryId`)")
        // User-made categories have a text id and a NOT NULL profileId. sortOrder and hidden are
        // NOT NULL integers. The index on the next line covers listing a profile's categories.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `custom_categories` (`id` TEXT NOT NULL, `profileId` TEXT NOT NULL, `name` TEXT NOT NULL, `sortOrder` INTEGER NOT NULL, `hidden` INTEGER NOT NULL, PRIMARY KEY(`id`))")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_custom_categories_profileId` ON `custom_categories` (`profileId`)")
        // Each membership row links a category to a logical channel, and the pair is the primary
        // key, so a channel appears at most once in a given category. The key's leading column
        // serves lookups by categoryId. The index on the next line covers the other direction:
        // finding every category that contains a given channel.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `category_memberships` (`categoryId` TEXT NOT NULL, `logicalChannelId` TEXT NOT NULL, `sortOrder` INTEGER NOT NULL, PRIMARY KEY(`categoryId`, `logicalChannelId`))")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_category_memberships_logicalChannelId` ON `category_memberships` (`logicalChannelId`)")
        // Lineup entries have a text id, but the unique index on (profileId, serverId,
        // lineupIndex) below fixes where each one sits. canonicalKey, channelNumber and logoUrl
        // may be NULL. displayName, sortOrder, createdAt and updatedAt may not.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `my_tv_channels` (`id` TEXT NOT NULL, `profileId` TEXT NOT NULL, `serverId` TEXT NOT NULL, `lineupIndex` INTEGER NOT NULL, `channelNumber` INTEGER, `canonicalKey` TEXT, `displayName` TEXT NOT NULL, `logoUrl` TEXT, `sortOrder` INTEGER NOT NULL, `createdAt` INTEGER NOT NULL, `updatedAt` INTEGER NOT NULL, PRIMARY KEY(`id`))")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_my_tv_channels_profileId` ON `my_tv_channels` (`profileId`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_my_tv_channels_serverId` ON `my_tv_channels` (`serverId`)")
        // Profile P can hold only one entry at lineupIndex 3 for server S, while index 3 under
        // another server is allowed. Reordering entries must never leave two rows at the same
        // index for the same profile and server after any single write.
        connection.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_my_tv_channels_profileId_serverId_lineupIndex` ON `my_tv_channels` (`profileId`, `serverId`, `lineupIndex`)")
        // Links a lineup entry to logical channels, with a NOT NULL sourcePriority. The pair is
        // the primary key, so a logical channel appears at most once per lineup entry. Priorities
        // have no constraint and may tie.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `my_tv_sources` (`virtualChannelId` TEXT NOT NULL, `logicalChannelId` TEXT NOT NULL, `sourcePriority` INTEGER NOT NULL, PRIMARY KEY(`virtualChannelId`, `logicalChannelId`))")
        // Each key column also gets its own index. onValidateSchema checks both index names, so
        // the two indexes must stay in step with the set built there.
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_my_tv_sources_virtualChannelId` ON `my_tv_sources` (`virtualChannelId`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_my_tv_sources_logicalChannelId` ON `my_tv_sources` (`logicalChannelId`)")
        // VOD categories and series categories use the same (serverId, categoryId) primary key as
        // live categories. Unlike live categories, they have no parentId column and no extra
        // index.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `vod_categories` (`serverId` TEXT NOT NULL, `categoryId` TEXT NOT NULL, `name` TEXT NOT NULL, PRIMARY KEY(`serverId`, `categoryId`))")
        // VOD items are keyed by a text id, and streamId is stored separately without uniqueness.
        // Fields such as rating, year and duration are declared TEXT, so SQLite stores them as
        // text rather than numbers. The backticks quote cast, which is also an SQL keyword.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `vod_items` (`id` TEXT NOT NULL, `serverId` TEXT NOT NULL, `streamId` INTEGER NOT NULL, `name` TEXT NOT NULL, `categoryId` TEXT, `streamIcon` TEXT, `containerExtension` TEXT, `rating` TEXT, `year` TEXT, `plot` TEXT, `genre` TEXT, `director` TEXT, `cast` TEXT, `duration` TEXT, `backdropUrl` TEXT, PRIMARY KEY(`id`))")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_vod_items_serverId` ON `vod_items` (`serverId`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_vod_items_categoryId` ON `vod_items` (`categoryId`)")
        // The index on name allows equality and range comparisons on the title without a full
        // scan. The series_items name index and the epg_programs title index have the same shape.
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_vod_items_name` ON `vod_items` (`name`)")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `series_categories` (`serverId` TEXT NOT NULL, `categoryId` TEXT NOT NULL, `name` TEXT NOT NULL, PRIMARY KEY(`serverId`, `categoryId`))")
        // Series rows keep an INTEGER seriesId next to the text primary key id. Every descriptive
        // column, including cover, releaseDate and backdropUrl, may be NULL.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `series_items` (`id` TEXT NOT NULL, `serverId` TEXT NOT NULL, `seriesId` INTEGER NOT NULL, `name` TEXT NOT NULL, `categoryId` TEXT, `cover` TEXT, `plot` TEXT, `genre` TEXT, `releaseDate` TEXT, `rating` TEXT, `backdropUrl` TEXT, PRIMARY KEY(`id`))")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_series_items_serverId` ON `series_items` (`serverId`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_series_items_categoryId` ON `series_items` (`categoryId`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_series_items_name` ON `series_items` (`name`)")
        // Episodes refer to their series through a TEXT seriesId. episodeId, seasonNumber,
        // episodeNumber and title are NOT NULL.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `episodes` (`id` TEXT NOT NULL, `serverId` TEXT NOT NULL, `seriesId` TEXT NOT NULL, `episodeId` INTEGER NOT NULL, `seasonNumber` INTEGER NOT NULL, `episodeNumber` INTEGER NOT NULL, `title` TEXT NOT NULL, `containerExtension` TEXT, `duration` TEXT, `plot` TEXT, `imageUrl` TEXT, PRIMARY KEY(`id`))")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_episodes_seriesId` ON `episodes` (`seriesId`)")
        // This composite index is not unique, so two rows for season 1, episode 2 of the same
        // series are both accepted. Its column order lets a query that filters by series and
        // orders by season and then episode read rows in index order.
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_episodes_seriesId_seasonNumber_episodeNumber` ON `episodes` (`seriesId`, `seasonNumber`, `episodeNumber`)")
        // Programme rows store start and end as NOT NULL integers. The schema does not require the
        // end to come after the start, so a row with start 1000 and end 900 is stored exactly as
        // given.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `epg_programs` (`id` TEXT NOT NULL, `serverId` TEXT NOT NULL, `epgChannelId` TEXT NOT NULL, `title` TEXT NOT NULL, `description` TEXT, `startUtcMillis` INTEGER NOT NULL, `endUtcMillis` INTEGER NOT NULL, PRIMARY KEY(`id`))")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_epg_programs_serverId` ON `epg_programs` (`serverId`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_epg_programs_epgChannelId` ON `epg_programs` (`epgChannelId`)")
        // The index on startUtcMillis lets range filters on start time, such as starts between two
        // values, use the index instead of scanning every programme.
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_epg_programs_startUtcMillis` ON `epg_programs` (`startUtcMillis`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_epg_programs_title` ON `epg_programs` (`title`)")
        // Favorites use the triple (profileId, type, itemId) as their primary key, so adding the
        // same item twice for one profile conflicts. The same itemId under a different type counts
        // as a separate favorite.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `favorites` (`profileId` TEXT NOT NULL, `type` TEXT NOT NULL, `itemId` TEXT NOT NULL, `createdAt` INTEGER NOT NULL, PRIMARY KEY(`profileId`, `type`, `itemId`))")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_favorites_profileId` ON `favorites` (`profileId`)")
        // Watch history has its own text id, so unlike favorites, nothing stops two rows with the
        // same profile, type and item. title and lastWatchedAt are NOT NULL, and imageUrl may be
        // NULL.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `watch_history` (`id` TEXT NOT NULL, `profileId` TEXT NOT NULL, `type` TEXT NOT NULL, `itemId` TEXT NOT NULL, `title` TEXT NOT NULL, `imageUrl` TEXT, `lastWatchedAt` INTEGER NOT NULL, PRIMARY KEY(`id`))")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_watch_history_profileId` ON `watch_history` (`profileId`)")
        // The index on lastWatchedAt serves ordering and range filters on that column across all
        // profiles. The index on the previous line covers filtering by profile.
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_watch_history_lastWatchedAt` ON `watch_history` (`lastWatchedAt`)")
        // Progress rows use the same key as favorites, so each profile has one progress row per
        // (type, itemId). positionMs, durationMs, updatedAt and completed are NOT NULL, and the
        // schema does not check that the position stays within the duration.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `playback_progress` (`profileId` TEXT NOT NULL, `type` TEXT NOT NULL, `itemId` TEXT NOT NULL, `positionMs` INTEGER NOT NULL, `durationMs` INTEGER NOT NULL, `updatedAt` INTEGER NOT NULL, `completed` INTEGER NOT NULL, PRIMARY KEY(`profileId`, `type`, `itemId`))")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_playback_progress_profileId` ON `playback_progress` (`profileId`)")
        // Health events get an autoincrement id and name a variant through variantId without a
        // foreign key. Deleting a channel_variants row therefore leaves its history rows in place.
        // valueMs is the only nullable column.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `stream_health_history` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `variantId` INTEGER NOT NULL, `event` TEXT NOT NULL, `valueMs` INTEGER, `timestamp` INTEGER NOT NULL)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_stream_health_history_variantId` ON `stream_health_history` (`variantId`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_stream_health_history_timestamp` ON `stream_health_history` (`timestamp`)")
        // finishedAt and message may be NULL. Every count column is NOT NULL, so a row must carry
        // counts when it is written, even if they are zero.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `sync_history` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `serverId` TEXT NOT NULL, `startedAt` INTEGER NOT NULL, `finishedAt` INTEGER, `status` TEXT NOT NULL, `liveCount` INTEGER NOT NULL, `logicalCount` INTEGER NOT NULL, `vodCount` INTEGER NOT NULL, `seriesCount` INTEGER NOT NULL, `epgProgramCount` INTEGER NOT NULL, `message` TEXT)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_sync_history_serverId` ON `sync_history` (`serverId`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_sync_history_startedAt` ON `sync_history` (`startedAt`)")
        // serverId is nullable here, unlike every other table that has a serverId column, so an
        // event does not have to name a server. The index on serverId still accepts those NULL
        // values.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `diagnostic_events` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `serverId` TEXT, `category` TEXT NOT NULL, `message` TEXT NOT NULL, `timestamp` INTEGER NOT NULL)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_diagnostic_events_serverId` ON `diagnostic_events` (`serverId`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_diagnostic_events_timestamp` ON `diagnostic_events` (`timestamp`)")
        // Profiles have a text id and NOT NULL isActive and isKids flags. No index is created, so
        // filtering by isActive scans the table.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `user_profiles` (`id` TEXT NOT NULL, `name` TEXT NOT NULL, `isActive` INTEGER NOT NULL, `isKids` INTEGER NOT NULL, `createdAt` INTEGER NOT NULL, PRIMARY KEY(`id`))")
        // A block row holds only its key (profileId, type, itemId), so for a given triple a block
        // either exists or does not. Inserting the same triple twice conflicts.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `content_blocks` (`profileId` TEXT NOT NULL, `type` TEXT NOT NULL, `itemId` TEXT NOT NULL, PRIMARY KEY(`profileId`, `type`, `itemId`))")
        // room_master_table is separate from the entity tables. dropAllTables does not drop it,
        // clearAllTables does not clear it, and the invalidation tracker does not watch it.
        connection.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
        // INSERT OR REPLACE keeps one row for this fixed id, so running creation again overwrites
        // the stored identity instead of adding a second row. The quoted literal must stay equal
        // to the identity string passed to the delegate above.
        connection.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '4c1ce3e7d47d6f09267c1ecba0f50f44')")
      }

      // Drops all 26 entity tables. SQLite removes a table's indexes along with the table, so no
      // DROP INDEX statements are needed. The order does not matter because no table declares a
      // foreign key. IF EXISTS lets this run on a partly built file, and nothing here recreates
      // the tables.
      public override fun dropAllTables(connection: SQLiteConnection): Unit {
        connection.execSQL("DROP TABLE IF EXISTS `server_profiles`")
        connection.execSQL("DROP TABLE IF EXISTS `raw_live_categories`")
        connection.execSQL("DROP TABLE IF EXISTS `raw_live_channels`")
        connection.execSQL("DROP TABLE IF EXISTS `canonical_channels`")
        connection.execSQL("DROP TABLE IF EXISTS `channel_mappings`")
        connection.execSQL("DROP TABLE IF EXISTS `channel_variants`")
        connection.execSQL("DROP TABLE IF EXISTS `channel_customizations`")
        connection.execSQL("DROP TABLE IF EXISTS `category_customizations`")
        connection.execSQL("DROP TABLE IF EXISTS `custom_categories`")
        connection.execSQL("DROP TABLE IF EXISTS `category_memberships`")
        connection.execSQL("DROP TABLE IF EXISTS `my_tv_channels`")
        connection.execSQL("DROP TABLE IF EXISTS `my_tv_sources`")
        connection.execSQL("DROP TABLE IF EXISTS `vod_categories`")
        connection.execSQL("DROP TABLE IF EXISTS `vod_items`")
        connection.execSQL("DROP TABLE IF EXISTS `series_categories`")
        connection.execSQL("DROP TABLE IF EXISTS `series_items`")
        connection.execSQL("DROP TABLE IF EXISTS `episodes`")
        connection.execSQL("DROP TABLE IF EXISTS `epg_programs`")
        connection.execSQL("DROP TABLE IF EXISTS `favorites`")
        connection.execSQL("DROP TABLE IF EXISTS `watch_history`")
        connection.execSQL("DROP TABLE IF EXISTS `playback_progress`")
        connection.execSQL("DROP TABLE IF EXISTS `stream_health_history`")
        connection.execSQL("DROP TABLE IF EXISTS `sync_history`")
        connection.execSQL("DROP TABLE IF EXISTS `diagnostic_events`")
        connection.execSQL("DROP TABLE IF EXISTS `user_profiles`")
        connection.execSQL("DROP TABLE IF EXISTS `content_blocks`")
      }

      // Runs on every connection open, not only the first. It passes the connection to the
      // invalidation tracker built by createInvalidationTracker, so writes to the tracked tables
      // can be detected on that connection.
      public override fun onOpen(connection: SQLiteConnection): Unit {
        internalInitInvalidationTracker(connection)
      }

      // Runs before any migration step and removes FTS content-sync triggers so they cannot
      // interfere with tables being altered. This schema declares no FTS tables, which is why the
      // shadow-table map in createInvalidationTracker is empty.
      public override fun onPreMigrate(connection: SQLiteConnection): Unit {
        dropFtsSyncTriggers(connection)
      }

      // Checks each table in a fixed order. For each one it builds the expected TableInfo, reads
      // the real one from the connection and compares the two. The first mismatch returns an
      // invalid result naming that table, and the tables after it are not checked. A valid result
      // comes only after all 26 tables match. The column maps are keyed by name, so the order of
      // the put calls does not matter, but names, types, NOT NULL flags, key positions and index
      // definitions must match the CREATE statements.
      public override fun onValidateSchema(connection: SQLiteConnection): RoomOpenDelegate.ValidationResult {
        // TableInfo.Column takes the name, declared type, not-null flag, primary-key position (0
        // when the column is outside the key, otherwise 1, 2 and so on for its place in the key),
        // default value and origin. The null defaults here match the CREATE statements, which
        // declare no DEFAULT clauses.
        val _columnsServerProfiles: MutableMap<String, TableInfo.Column> = mutableMapOf()
        // id is at position 1 of a single-column key. It is a TEXT key, so its values come from
        // the caller rather than from SQLite's rowid.
        _columnsServerProfiles.put("id", TableInfo.Column("id", "TEXT", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsServerProfiles.put("name", TableInfo.Column("name", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsServerProfiles.put("baseUrl", TableInfo.Column("baseUrl", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsServerProfiles.put("isActive", TableInfo.Column("isActive", "INTEGER", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsServerProfiles.put("status", TableInfo.Column("status", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsServerProfiles.put("expiresAt", TableInfo.Column("expiresAt", "INTEGER", false, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsServerProfiles.put("activeConnections",
            TableInfo.Column("activeConnections", "INTEGER", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsServerProfiles.put("maxConnections",
            TableInfo.Column("maxConnections", "INTEGER", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsServerProfiles.put("outputFormats", TableInfo.Column("outputFormats", "TEXT", true,
            0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsServerProfiles.put("serverTimeZone",
            TableInfo.Column("serverTimeZone", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsServerProfiles.put("preferredRegion",
            TableInfo.Column("preferredRegion", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsServerProfiles.put("lastSyncAt", TableInfo.Column("lastSyncAt", "INTEGER", false, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsServerProfiles.put("createdAt", TableInfo.Column("createdAt", "INTEGER", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        // The empty foreign-key set matches the CREATE statement, which declares no REFERENCES.
        // Adding a foreign key to the table means adding it here as well, or validation fails.
        // Every other table in this method builds an empty set in the same way.
        val _foreignKeysServerProfiles: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesServerProfiles: MutableSet<TableInfo.Index> = mutableSetOf()
        // TableInfo.Index takes the name, unique flag, column list and one sort order per column.
        // "ASC" matches the CREATE INDEX statements, which give no direction, and SQLite defaults
        // to ascending.
        _indicesServerProfiles.add(TableInfo.Index("index_server_profiles_isActive", false,
            listOf("isActive"), listOf("ASC")))
        // Combines the four parts into the expected description of server_profiles, the same shape
        // that read produces from the live file.
        val _infoServerProfiles: TableInfo = TableInfo("server_profiles", _columnsServerProfiles,
            _foreignKeysServerProfiles, _indicesServerProfiles)
        // read queries the open connection for the real table's columns, foreign keys and indexes,
        // and returns a TableInfo that can be compared with the expected one. A table missing from
        // the file reads back with no columns, so it fails the comparison.
        val _existingServerProfiles: TableInfo = read(connection, "server_profiles")
        // The comparison covers the table's name, columns, foreign keys and indexes. Any one
        // difference, such as a nullable column that the file declares NOT NULL, returns the
        // failure below.
        if (!_infoServerProfiles.equals(_existingServerProfiles)) {
          // trimMargin removes everything up to and including each leading "|". The message
          // therefore reads as the table name with its entity class, followed by an "Expected:"
          // block and a "Found:" block built from the two TableInfo descriptions.
          return RoomOpenDelegate.ValidationResult(false, """
              |server_profiles(br.com.aldetra.tv.database.ServerProfileEntity).
              | Expected:
              |""".trimMargin() + _infoServerProfiles + """
              |
              | Found:
              |""".trimMargin() + _existingServerProfiles)
        }
        // This is a composite key: serverId takes position 1 and categoryId position 2, in the
        // order given in PRIMARY KEY(`serverId`, `categoryId`). name is NOT NULL and parentId is
        // nullable.
        val _columnsRawLiveCategories: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsRawLiveCategories.put("serverId", TableInfo.Column("serverId", "TEXT", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsRawLiveCategories.put("categoryId", TableInfo.Column("categoryId", "TEXT", true, 2,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRawLiveCategories.put("name", TableInfo.Column("name", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsRawLiveCategories.put("parentId", TableInfo.Column("parentId", "TEXT", false, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysRawLiveCategories: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesRawLiveCategories: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesRawLiveCategories.add(TableInfo.Index("index_raw_live_categories_serverId", false,
            listOf("serverId"), listOf("ASC")))
        val _infoRawLiveCategories: TableInfo = TableInfo("raw_live_categories",
            _columnsRawLiveCategories, _foreignKeysRawLiveCategories, _indicesRawLiveCategories)
        val _existingRawLiveCategories: TableInfo = read(connection, "raw_live_categories")
        if (!_infoRawLiveCategories.equals(_existingRawLiveCategories)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |raw_live_categories(br.com.aldetra.tv.database.RawLiveCategoryEntity).
              | Expected:
              |""".trimMargin() + _infoRawLiveCategories + """
              |
              | Found:
              |""".trimMargin() + _existingRawLiveCategories)
        }
        // The autoincrement id is expected as a not-null INTEGER at key position 1, which is how
        // SQLite reports an INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL column.
        val _columnsRawLiveChannels: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsRawLiveChannels.put("id", TableInfo.Column("id", "INTEGER", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsRawLiveChannels.put("serverId", TableInfo.Column("serverId", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsRawLiveChannels.put("streamId", TableInfo.Column("streamId", "INTEGER", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRawLiveChannels.put("name", TableInfo.Column("name", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsRawLiveChannels.put("streamIcon", TableInfo.Column("streamIcon", "TEXT", false, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRawLiveChannels.put("epgChannelId", TableInfo.Column("epgChannelId", "TEXT", false,
            0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRawLiveChannels.put("categoryId", TableInfo.Column("categoryId", "TEXT", false, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRawLiveChannels.put("added", TableInfo.Column("added", "INTEGER", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsRawLiveChannels.put("tvArchive", TableInfo.Column("tvArchive", "INTEGER", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRawLiveChannels.put("directSource", TableInfo.Column("directSource", "TEXT", false,
            0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRawLiveChannels.put("containerExtension",
            TableInfo.Column("containerExtension", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsRawLiveChannels.put("stableIdentity", TableInfo.Column("stableIdentity", "TEXT", true,
            0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRawLiveChannels.put("lastSeenAt", TableInfo.Column("lastSeenAt", "INTEGER", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRawLiveChannels.put("isRemoved", TableInfo.Column("isRemoved", "INTEGER", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysRawLiveChannels: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesRawLiveChannels: MutableSet<TableInfo.Index> = mutableSetOf()
        // The five indexes added here are all non-unique and match the five CREATE INDEX
        // statements for raw_live_channels one for one. An index added to only one side causes a
        // mismatch.
        _indicesRawLiveChannels.add(TableInfo.Index("index_raw_live_channels_serverId", false,
            listOf("serverId"), listOf("ASC")))
        _indicesRawLiveChannels.add(TableInfo.Index("index_raw_live_channels_streamId", false,
            listOf("streamId"), listOf("ASC")))
        _indicesRawLiveChannels.add(TableInfo.Index("index_raw_live_channels_categoryId", false,
            listOf("categoryId"), listOf("ASC")))
        _indicesRawLiveChannels.add(TableInfo.Index("index_raw_live_channels_epgChannelId", false,
            listOf("epgChannelId"), listOf("ASC")))
        _indicesRawLiveChannels.add(TableInfo.Index("index_raw_live_channels_stableIdentity", false,
            listOf("stableIdentity"), listOf("ASC")))
        val _infoRawLiveChannels: TableInfo = TableInfo("raw_live_channels", _columnsRawLiveChannels,
            _foreignKeysRawLiveChannels, _indicesRawLiveChannels)
        val _existingRawLiveChannels: TableInfo = read(connection, "raw_live_channels")
        if (!_infoRawLiveChannels.equals(_existingRawLiveChannels)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |raw_live_channels(br.com.aldetra.tv.database.RawLiveChannelEntity).
              | Expected:
              |""".trimMargin() + _infoRawLiveChannels + """
              |
              | Found:
              |""".trimMargin() + _existingRawLiveChannels)
        }
        // Twelve columns are expected. canonicalKey, displayName and mappingSource are not-null,
        // while logoUrl, originalCategoryId and channelNumber are nullable. Changing a NOT NULL in
        // the CREATE statement without changing its flag here fails validation.
        val _columnsCanonicalChannels: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsCanonicalChannels.put("id", TableInfo.Column("id", "TEXT", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsCanonicalChannels.put("serverId", TableInfo.Column("serverId", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsCanonicalChannels.put("canonicalKey", TableInfo.Column("canonicalKey", "TEXT", true,
            0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCanonicalChannels.put("displayName", TableInfo.Column("displayName", "TEXT", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCanonicalChannels.put("logoUrl", TableInfo.Column("logoUrl", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsCanonicalChannels.put("originalCategoryId",
            TableInfo.Column("originalCategoryId", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsCanonicalChannels.put("mappingSource", TableInfo.Column("mappingSource", "TEXT", true,
            0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCanonicalChannels.put("confidence", TableInfo.Column("confidence", "INTEGER", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCanonicalChannels.put("sortOrder", TableInfo.Column("sortOrder", "INTEGER", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCanonicalChannels.put("channelNumber", TableInfo.Column("channelNumber", "INTEGER",
            false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCanonicalChannels.put("createdAt", TableInfo.Column("createdAt", "INTEGER", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCanonicalChannels.put("updatedAt", TableInfo.Column("updatedAt", "INTEGER", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysCanonicalChannels: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesCanonicalChannels: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesCanonicalChannels.add(TableInfo.Index("index_canonical_channels_serverId", false,
            listOf("serverId"), listOf("ASC")))
        _indicesCanonicalChannels.add(TableInfo.Index("index_canonical_channels_sortOrder", false,
            listOf("sortOrder"), listOf("ASC")))
        // The unique flag true is what matches CREATE UNIQUE INDEX. If the flag were false, this
        // index would not equal the unique index read from the file.
        _indicesCanonicalChannels.add(TableInfo.Index("index_canonical_channels_serverId_canonicalKey",
            true, listOf("serverId", "canonicalKey"), listOf("ASC", "ASC")))
        val _infoCanonicalChannels: TableInfo = TableInfo("canonical_channels",
            _columnsCanonicalChannels, _foreignKeysCanonicalChannels, _indicesCanonicalChannels)
        val _existingCanonicalChannels: TableInfo = read(connection, "canonical_channels")
        if (!_infoCanonicalChannels.equals(_existingCanonicalChannels)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |canonical_channels(br.com.aldetra.tv.database.CanonicalChannelEntity).
              | Expected:
              |""".trimMargin() + _infoCanonicalChannels + """
              |
              | Found:
              |""".trimMargin() + _existingCanonicalChannels)
        }
        // rawStableIdentity and canonicalKey are expected as not-null TEXT, and ignored as a
        // not-null INTEGER, matching the create statement.
        val _columnsChannelMappings: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsChannelMappings.put("id", TableInfo.Column("id", "INTEGER", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsChannelMappings.put("serverId", TableInfo.Column("serverId", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsChannelMappings.put("rawStableIdentity",
            TableInfo.Column("rawStableIdentity", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsChannelMappings.put("canonicalKey", TableInfo.Column("canonicalKey", "TEXT", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsChannelMappings.put("source", TableInfo.Column("source", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsChannelMappings.put("confidence", TableInfo.Column("confidence", "INTEGER", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsChannelMappings.put("ignored", TableInfo.Column("ignored", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsChannelMappings.put("createdAt", TableInfo.Column("createdAt", "INTEGER", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysChannelMappings: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesChannelMappings: MutableSet<TableInfo.Index> = mutableSetOf()
        // Listing serverId before rawStableIdentity matters, because the column lists are compared
        // in order. The unique flag is true, as it is for canonical_channels above.
        _indicesChannelMappings.add(TableInfo.Index("index_channel_mappings_serverId_rawStableIdentity",
            true, listOf("serverId", "rawStableIdentity"), listOf("ASC", "ASC")))
        _indicesChannelMappings.add(TableInfo.Index("index_channel_mappings_canonicalKey", false,
            listOf("canonicalKey"), listOf("ASC")))
        val _infoChannelMappings: TableInfo = TableInfo("channel_mappings", _columnsChannelMappings,
            _foreignKeysChannelMappings, _indicesChannelMappings)
        val _existingChannelMappings: TableInfo = read(connection, "channel_mappings")
        if (!_infoChannelMappings.equals(_existingChannelMappings)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |channel_mappings(br.com.aldetra.tv.database.ChannelMappingEntity).
              | Expected:
              |""".trimMargin() + _infoChannelMappings + """
              |
              | Found:
              |""".trimMargin() + _existingChannelMappings)
        }
        // Twenty-four columns are expected, the widest table in the schema. Each declared or
        // observed attribute has to match its CREATE type: TEXT for codec and observedCodec,
        // INTEGER for fps, and REAL only for observedFps.
        val _columnsChannelVariants: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsChannelVariants.put("id", TableInfo.Column("id", "INTEGER", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsChannelVariants.put("serverId", TableInfo.Column("serverId", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsChannelVariants.put("logicalChannelId",
            TableInfo.Column("logicalChannelId", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsChannelVariants.put("rawChannelId", TableInfo.Column("rawChannelId", "INTEGER", true,
            0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsChannelVariants.put("streamId", TableInfo.Column("streamId", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsChannelVariants.put("sourceName", TableInfo.Column("sourceName", "TEXT", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsChannelVariants.put("region", TableInfo.Column("region", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsChannelVariants.put("resolutionClass", TableInfo.Column("resolutionClass", "TEXT",
            true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsChannelVariants.put("codec", TableInfo.Column("codec", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsChannelVariants.put("fps", TableInfo.Column("fps", "INTEGER", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsChannelVariants.put("isBackup", TableInfo.Column("isBackup", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsChannelVariants.put("isEnabled", TableInfo.Column("isEnabled", "INTEGER", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsChannelVariants.put("isPrimary", TableInfo.Column("isPrimary", "INTEGER", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsChannelVariants.put("manualPriority", TableInfo.Column("manualPriority", "INTEGER",
            true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsChannelVariants.put("containerExtension",
            TableInfo.Column("containerExtension", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsChannelVariants.put("observedWidth", TableInfo.Column("observedWidth", "INTEGER",
            false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsChannelVariants.put("observedHeight", TableInfo.Column("observedHeight", "INTEGER",
            false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsChannelVariants.put("observedCodec", TableInfo.Column("observedCodec", "TEXT", false,
            0, null, TableInfo.CREATED_FROM_ENTITY))
        // observedFps is the only column expected as REAL. It must stay REAL both here and in the
        // CREATE statement for the check to pass.
        _columnsChannelVariants.put("observedFps", TableInfo.Column("observedFps", "REAL", false, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsChannelVariants.put("observedBitrate", TableInfo.Column("observedBitrate", "INTEGER",
            false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsChannelVariants.put("healthScore", TableInfo.Column("healthScore", "INTEGER", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsChannelVariants.put("failureCount", TableInfo.Column("failureCount", "INTEGER", true,
            0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsChannelVariants.put("lastFailureAt", TableInfo.Column("lastFailureAt", "INTEGER",
            false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsChannelVariants.put("lastSuccessAt", TableInfo.Column("lastSuccessAt", "INTEGER",
            false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysChannelVariants: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesChannelVariants: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesChannelVariants.add(TableInfo.Index("index_channel_variants_logicalChannelId", false,
            listOf("logicalChannelId"), listOf("ASC")))
        // A unique index on (serverId, rawChannelId), listed in that order. The other two indexes
        // on this table are non-unique.
        _indicesChannelVariants.add(TableInfo.Index("index_channel_variants_serverId_rawChannelId",
            true, listOf("serverId", "rawChannelId"), listOf("ASC", "ASC")))
        _indicesChannelVariants.add(TableInfo.Index("index_channel_variants_streamId", false,
            listOf("streamId"), listOf("ASC")))
        val _infoChannelVariants: TableInfo = TableInfo("channel_variants", _columnsChannelVariants,
            _foreignKeysChannelVariants, _indicesChannelVariants)
        val _existingChannelVariants: TableInfo = read(connection, "channel_variants")
        if (!_infoChannelVariants.equals(_existingChannelVariants)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |channel_variants(br.com.aldetra.tv.database.ChannelVariantEntity).
              | Expected:
              |""".trimMargin() + _infoChannelVariants + """
              |
              | Found:
              |""".trimMargin() + _existingChannelVariants)
        }
        // Every override column is expected as nullable and hidden as not-null, the same split the
        // CREATE statement makes.
        val _columnsChannelCustomizations: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsChannelCustomizations.put("id", TableInfo.Column("id", "INTEGER", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsChannelCustomizations.put("profileId", TableInfo.Column("profileId", "TEXT", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsChannelCustomizations.put("logicalChannelId",
            TableInfo.Column("logicalChannelId", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsChannelCustomizations.put("customName", TableInfo.Column("customName", "TEXT", false, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsChannelCustomizations.put("customLogoUrl",
            TableInfo.Column("customLogoUrl", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsChannelCustomizations.put("hidden", TableInfo.Column("hidden", "INTEGER", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsChannelCustomizations.put("regionOverride",
            TableInfo.Column("regionOverride", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsChannelCustomizations.put("qualityOverride",
            TableInfo.Column("qualityOverride", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsChannelCustomizations.put("codecOverride",
            TableInfo.Column("codecOverride", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsChannelCustomizations.put("preferredVariantId",
            TableInfo.Column("preferredVariantId", "INTEGER", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsChannelCustomizations.put("epgChannelIdOverride",
            TableInfo.Column("epgChannelIdOverride", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsChannelCustomizations.put("customNumber",
            TableInfo.Column("customNumber", "INTEGER", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysChannelCustomizations: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesChannelCustomizations: MutableSet<TableInfo.Index> = mutableSetOf()
        // A unique index on (profileId, logicalChannelId). Its long name must match the CREATE
        // statement character for character, because the comparison looks indexes up by name.
        _indicesChannelCustomizations.add(TableInfo.Index("index_channel_customizations_profileId_logicalChannelId",
            true, listOf("profileId", "logicalChannelId"), listOf("ASC", "ASC")))
        val _infoChannelCustomizations: TableInfo = TableInfo("channel_customizations",
            _columnsChannelCustomizations, _foreignKeysChannelCustomizations,
            _indicesChannelCustomizations)
        val _existingChannelCustomizations: TableInfo = read(connection, "channel_customizations")
        if (!_infoChannelCustomizations.equals(_existingChannelCustomizations)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |channel_customizations(br.com.aldetra.tv.database.ChannelCustomizationEntity).
              | Expected:
              |""".trimMargin() + _infoChannelCustomizations + """
              |
              | Found:
              |""".trimMargin() + _existingChannelCustomizations)
        }
        // Category customizations are expected with an INTEGER autoincrement id at key position 1.
        // serverId and categoryId are not-null TEXT, and the unique index below pairs them.
        val _columnsCategoryCustomizations: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsCategoryCustomizations.put("id", TableInfo.Column("id", "INTEGER", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsCategoryCustomizations.put("serverId", TableInfo.Column("serverId", "TEXT", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCategoryCustomizations.put("categoryId", TableInfo.Column("categoryId", "TEXT", true,
            0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCategoryCustomizations.put("customName",
            TableInfo.Column("customName", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCategoryCustomizations.put("hidden", TableInfo.Column("hidden", "INTEGER", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCategoryCustomizations.put("sortOrder", TableInfo.Column("sortOrder", "INTEGER", true,
            0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysCategoryCustomizations: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesCategoryCustomizations: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesCategoryCustomizations.add(TableInfo.Index("index_category_customizations_serverId_categoryId",
            true, listOf("serverId", "categoryId"), listOf("ASC", "ASC")))
        val _infoCategoryCustomizations: TableInfo = TableInfo("category_customizations",
            _columnsCategoryCustomizations, _foreignKeysCategoryCustomizations,
            _indicesCategoryCustomizations)
        val _existingCategoryCustomizations: TableInfo = read(connection, "category_customizations")
        if (!_infoCategoryCustomizations.equals(_existingCategoryCustomizations)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |category_customizations(br.com.aldetra.tv.database.CategoryCustomizationEntity).
              | Expected:
              |""".trimMargin() + _infoCategoryCustomizations + """
              |
              | Found:
              |""".trimMargin() + _existingCategoryCustomizations)
        }
        // custom_categories has a single TEXT key, id, and one non-unique index on profileId.
        val _columnsCustomCategories: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsCustomCategories.put("id", TableInfo.Column("id", "TEXT", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsCustomCategories.put("profileId", TableInfo.Column("profileId", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsCustomCategories.put("name", TableInfo.Column("name", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsCustomCategories.put("sortOrder", TableInfo.Column("sortOrder", "INTEGER", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCustomCategories.put("hidden", TableInfo.Column("hidden", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysCustomCategories: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesCustomCategories: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesCustomCategories.add(TableInfo.Index("index_custom_categories_profileId", false,
            listOf("profileId"), listOf("ASC")))
        val _infoCustomCategories: TableInfo = TableInfo("custom_categories",
            _columnsCustomCategories, _foreignKeysCustomCategories, _indicesCustomCategories)
        val _existingCustomCategories: TableInfo = read(connection, "custom_categories")
        if (!_infoCustomCategories.equals(_existingCustomCategories)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |custom_categories(br.com.aldetra.tv.database.CustomCategoryEntity).
              | Expected:
              |""".trimMargin() + _infoCustomCategories + """
              |
              | Found:
              |""".trimMargin() + _existingCustomCategories)
        }
        val _columnsCategoryMemberships: MutableMap<String, TableInfo.Column> = mutableMapOf()
        // Key positions 1 and 2 follow PRIMARY KEY(`categoryId`, `logicalChannelId`). sortOrder is
        // outside the key, at position 0.
        _columnsCategoryMemberships.put("categoryId", TableInfo.Column("categoryId", "TEXT", true, 1,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCategoryMemberships.put("logicalChannelId",
            TableInfo.Column("logicalChannelId", "TEXT", true, 2, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsCategoryMemberships.put("sortOrder", TableInfo.Column("sortOrder", "INTEGER", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysCategoryMemberships: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesCategoryMemberships: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesCategoryMemberships.add(TableInfo.Index("index_category_memberships_logicalChannelId",
            false, listOf("logicalChannelId"), listOf("ASC")))
        val _infoCategoryMemberships: TableInfo = TableInfo("category_memberships",
            _columnsCategoryMemberships, _foreignKeysCategoryMemberships,
            _indicesCategoryMemberships)
        val _existingCategoryMemberships: TableInfo = read(connection, "category_memberships")
        if (!_infoCategoryMemberships.equals(_existingCategoryMemberships)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |category_memberships(br.com.aldetra.tv.database.CategoryMembershipEntity).
              | Expected:
              |""".trimMargin() + _infoCategoryMemberships + """
              |
              | Found:
              |""".trimMargin() + _existingCategoryMemberships)
        }
        // lineupIndex is expected as a not-null INTEGER, and channelNumber and canonicalKey as
        // nullable. The three indexes below include the unique triple.
        val _columnsMyTvChannels: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsMyTvChannels.put("id", TableInfo.Column("id", "TEXT", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsMyTvChannels.put("profileId", TableInfo.Column("profileId", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsMyTvChannels.put("serverId", TableInfo.Column("serverId", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsMyTvChannels.put("lineupIndex", TableInfo.Column("lineupIndex", "INTEGER", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMyTvChannels.put("channelNumber", TableInfo.Column("channelNumber", "INTEGER", false,
            0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMyTvChannels.put("canonicalKey", TableInfo.Column("canonicalKey", "TEXT", false, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMyTvChannels.put("displayName", TableInfo.Column("displayName", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsMyTvChannels.put("logoUrl", TableInfo.Column("logoUrl", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsMyTvChannels.put("sortOrder", TableInfo.Column("sortOrder", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsMyTvChannels.put("createdAt", TableInfo.Column("createdAt", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsMyTvChannels.put("updatedAt", TableInfo.Column("updatedAt", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysMyTvChannels: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesMyTvChannels: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesMyTvChannels.add(TableInfo.Index("index_my_tv_channels_profileId", false,
            listOf("profileId"), listOf("ASC")))
        _indicesMyTvChannels.add(TableInfo.Index("index_my_tv_channels_serverId", false,
            listOf("serverId"), listOf("ASC")))
        // The unique index has three columns with three "ASC" orders. The order list must have one
        // entry per column in the column list.
        _indicesMyTvChannels.add(TableInfo.Index("index_my_tv_channels_profileId_serverId_lineupIndex",
            true, listOf("profileId", "serverId", "lineupIndex"), listOf("ASC", "ASC", "ASC")))
        val _infoMyTvChannels: TableInfo = TableInfo("my_tv_channels", _columnsMyTvChannels,
            _foreignKeysMyTvChannels, _indicesMyTvChannels)
        val _existingMyTvChannels: TableInfo = read(connection, "my_tv_channels")
        if (!_infoMyTvChannels.equals(_existingMyTvChannels)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |my_tv_channels(br.com.aldetra.tv.database.MyTvChannelEntity).
              | Expected:
              |""".trimMargin() + _infoMyTvChannels + """
              |
              | Found:
              |""".trimMargin() + _existingMyTvChannels)
        }
        // Both key columns are not-null TEXT at positions 1 and 2. sourcePriority is a not-null
        // INTEGER outside the key.
        val _columnsMyTvSources: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsMyTvSources.put("virtualChannelId", TableInfo.Column("virtualChannelId", "TEXT", true,
            1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMyTvSources.put("logicalChannelId", TableInfo.Column("logicalChannelId", "TEXT", true,
            2, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMyTvSources.put("sourcePriority", TableInfo.Column("sourcePriority", "INTEGER", true,
            0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysMyTvSources: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesMyTvSources: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesMyTvSources.add(TableInfo.Index("index_my_tv_sources_virtualChannelId", false,
            listOf("virtualChannelId"), listOf("ASC")))
        _indicesMyTvSources.add(TableInfo.Index("index_my_tv_sources_logicalChannelId", false,
            listOf("logicalChannelId"), listOf("ASC")))
        val _infoMyTvSources: TableInfo = TableInfo("my_tv_sources", _columnsMyTvSources,
            _foreignKeysMyTvSources, _indicesMyTvSources)
        val _existingMyTvSources: TableInfo = read(connection, "my_tv_sources")
        if (!_infoMyTvSources.equals(_existingMyTvSources)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |my_tv_sources(br.com.aldetra.tv.database.MyTvSourceEntity).
              | Expected:
              |""".trimMargin() + _infoMyTvSources + """
              |
              | Found:
              |""".trimMargin() + _existingMyTvSources)
        }
        val _columnsVodCategories: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsVodCategories.put("serverId", TableInfo.Column("serverId", "TEXT", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsVodCategories.put("categoryId", TableInfo.Column("categoryId", "TEXT", true, 2, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsVodCategories.put("name", TableInfo.Column("name", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysVodCategories: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesVodCategories: MutableSet<TableInfo.Index> = mutableSetOf()
        // The index set stays empty because vod_categories has no CREATE INDEX. The automatic
        // index SQLite builds for the primary key is not part of what is compared.
        val _infoVodCategories: TableInfo = TableInfo("vod_categories", _columnsVodCategories,
            _foreignKeysVodCategories, _indicesVodCategories)
        val _existingVodCategories: TableInfo = read(connection, "vod_categories")
        if (!_infoVodCategories.equals(_existingVodCategories)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |vod_categories(br.com.aldetra.tv.database.VodCategoryEntity).
              | Expected:
              |""".trimMargin() + _infoVodCategories + """
              |
              | Found:
              |""".trimMargin() + _existingVodCategories)
        }
        // Fifteen columns are expected. Only id, serverId, streamId and name are not-null, and
        // every other column is nullable TEXT.
        val _columnsVodItems: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsVodItems.put("id", TableInfo.Column("id", "TEXT", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsVodItems.put("serverId", TableInfo.Column("serverId", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsVodItems.put("streamId", TableInfo.Column("streamId", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsVodItems.put("name", TableInfo.Column("name", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsVodItems.put("categoryId", TableInfo.Column("categoryId", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsVodItems.put("streamIcon", TableInfo.Column("streamIcon", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsVodItems.put("containerExtension", TableInfo.Column("containerExtension", "TEXT",
            false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsVodItems.put("rating", TableInfo.Column("rating", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsVodItems.put("year", TableInfo.Column("year", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsVodItems.put("plot", TableInfo.Column("plot", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsVodItems.put("genre", TableInfo.Column("genre", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsVodItems.put("director", TableInfo.Column("director", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsVodItems.put("cast", TableInfo.Column("cast", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsVodItems.put("duration", TableInfo.Column("duration", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsVodItems.put("backdropUrl", TableInfo.Column("backdropUrl", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysVodItems: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesVodItems: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesVodItems.add(TableInfo.Index("index_vod_items_serverId", false, listOf("serverId"),
            listOf("ASC")))
        _indicesVodItems.add(TableInfo.Index("index_vod_items_categoryId", false, listOf("categoryId"),
            listOf("ASC")))
        _indicesVodItems.add(TableInfo.Index("index_vod_items_name", false, listOf("name"),
            listOf("ASC")))
        val _infoVodItems: TableInfo = TableInfo("vod_items", _columnsVodItems, _foreignKeysVodItems,
            _indicesVodItems)
        val _existingVodItems: TableInfo = read(connection, "vod_items")
        if (!_infoVodItems.equals(_existingVodItems)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |vod_items(br.com.aldetra.tv.database.VodItemEntity).
              | Expected:
              |""".trimMargin() + _infoVodItems + """
              |
              | Found:
              |""".trimMargin() + _existingVodItems)
        }
        // series_categories mirrors vod_categories: a composite (serverId, categoryId) key, a
        // not-null name and no indexes.
        val _columnsSeriesCategories: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsSeriesCategories.put("serverId", TableInfo.Column("serverId", "TEXT", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsSeriesCategories.put("categoryId", TableInfo.Column("categoryId", "TEXT", true, 2,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSeriesCategories.put("name", TableInfo.Column("name", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysSeriesCategories: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesSeriesCategories: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoSeriesCategories: TableInfo = TableInfo("series_categories",
            _columnsSeriesCategories, _foreignKeysSeriesCategories, _indicesSeriesCategories)
        val _existingSeriesCategories: TableInfo = read(connection, "series_categories")
        if (!_infoSeriesCategories.equals(_existingSeriesCategories)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |series_categories(br.com.aldetra.tv.database.SeriesCategoryEntity).
              | Expected:
              |""".trimMargin() + _infoSeriesCategories + """
              |
              | Found:
              |""".trimMargin() + _existingSeriesCategories)
        }
        // seriesId here is expected as a not-null INTEGER. In episodes below it is expected as
        // TEXT, and each check follows its own table's CREATE statement.
        val _columnsSeriesItems: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsSeriesItems.put("id", TableInfo.Column("id", "TEXT", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsSeriesItems.put("serverId", TableInfo.Column("serverId", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsSeriesItems.put("seriesId", TableInfo.Column("seriesId", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsSeriesItems.put("name", TableInfo.Column("name", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsSeriesItems.put("categoryId", TableInfo.Column("categoryId", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsSeriesItems.put("cover", TableInfo.Column("cover", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsSeriesItems.put("plot", TableInfo.Column("plot", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsSeriesItems.put("genre", TableInfo.Column("genre", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsSeriesItems.put("releaseDate", TableInfo.Column("releaseDate", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsSeriesItems.put("rating", TableInfo.Column("rating", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsSeriesItems.put("backdropUrl", TableInfo.Column("backdropUrl", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysSeriesItems: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesSeriesItems: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesSeriesItems.add(TableInfo.Index("index_series_items_serverId", false, listOf("serverId"),
            listOf("ASC")))
        _indicesSeriesItems.add(TableInfo.Index("index_series_items_categoryId", false,
            listOf("categoryId"), listOf("ASC")))
        _indicesSeriesItems.add(TableInfo.Index("index_series_items_name", false, listOf("name"),
            listOf("ASC")))
        val _infoSeriesItems: TableInfo = TableInfo("series_items", _columnsSeriesItems,
            _foreignKeysSeriesItems, _indicesSeriesItems)
        val _existingSeriesItems: TableInfo = read(connection, "series_items")
        if (!_infoSeriesItems.equals(_existingSeriesItems)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |series_items(br.com.aldetra.tv.database.SeriesItemEntity).
              | Expected:
              |""".trimMargin() + _infoSeriesItems + """
              |
              | Found:
              |""".trimMargin() + _existingSeriesItems)
        }
        // seasonNumber and episodeNumber are not-null INTEGER, and containerExtension, duration,
        // plot and imageUrl are nullable TEXT.
        val _columnsEpisodes: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsEpisodes.put("id", TableInfo.Column("id", "TEXT", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsEpisodes.put("serverId", TableInfo.Column("serverId", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsEpisodes.put("seriesId", TableInfo.Column("seriesId", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsEpisodes.put("episodeId", TableInfo.Column("episodeId", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsEpisodes.put("seasonNumber", TableInfo.Column("seasonNumber", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsEpisodes.put("episodeNumber", TableInfo.Column("episodeNumber", "INTEGER", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsEpisodes.put("title", TableInfo.Column("title", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsEpisodes.put("containerExtension", TableInfo.Column("containerExtension", "TEXT",
            false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsEpisodes.put("duration", TableInfo.Column("duration", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsEpisodes.put("plot", TableInfo.Column("plot", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsEpisodes.put("imageUrl", TableInfo.Column("imageUrl", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysEpisodes: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesEpisodes: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesEpisodes.add(TableInfo.Index("index_episodes_seriesId", false, listOf("seriesId"),
            listOf("ASC")))
        // Three columns, each with its own "ASC" entry. The unique flag is false, matching the
        // plain CREATE INDEX for this composite.
        _indicesEpisodes.add(TableInfo.Index("index_episodes_seriesId_seasonNumber_episodeNumber",
            false, listOf("seriesId", "seasonNumber", "episodeNumber"), listOf("ASC", "ASC", "ASC")))
        val _infoEpisodes: TableInfo = TableInfo("episodes", _columnsEpisodes, _foreignKeysEpisodes,
            _indicesEpisodes)
        val _existingEpisodes: TableInfo = read(connection, "episodes")
        if (!_infoEpisodes.equals(_existingEpisodes)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |episodes(br.com.aldetra.tv.database.EpisodeEntity).
              | Expected:
              |""".trimMargin() + _infoEpisodes + """
              |
              | Found:
              |""".trimMargin() + _existingEpisodes)
        }
        // startUtcMillis and endUtcMillis are expected as not-null INTEGER, and description is the
        // only nullable column.
        val _columnsEpgPrograms: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsEpgPrograms.put("id", TableInfo.Column("id", "TEXT", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsEpgPrograms.put("serverId", TableInfo.Column("serverId", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsEpgPrograms.put("epgChannelId", TableInfo.Column("epgChannelId", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsEpgPrograms.put("title", TableInfo.Column("title", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsEpgPrograms.put("description", TableInfo.Column("description", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsEpgPrograms.put("startUtcMillis", TableInfo.Column("startUtcMillis", "INTEGER", true,
            0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsEpgPrograms.put("endUtcMillis", TableInfo.Column("endUtcMillis", "INTEGER", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysEpgPrograms: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesEpgPrograms: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesEpgPrograms.add(TableInfo.Index("index_epg_programs_serverId", false, listOf("serverId"),
            listOf("ASC")))
        _indicesEpgPrograms.add(TableInfo.Index("index_epg_programs_epgChannelId", false,
            listOf("epgChannelId"), listOf("ASC")))
        _indicesEpgPrograms.add(TableInfo.Index("index_epg_programs_startUtcMillis", false,
            listOf("startUtcMillis"), listOf("ASC")))
        _indicesEpgPrograms.add(TableInfo.Index("index_epg_programs_title", false, listOf("title"),
            listOf("ASC")))
        val _infoEpgPrograms: TableInfo = TableInfo("epg_programs", _columnsEpgPrograms,
            _foreignKeysEpgPrograms, _indicesEpgPrograms)
        val _existingEpgPrograms: TableInfo = read(connection, "epg_programs")
        if (!_infoEpgPrograms.equals(_existingEpgPrograms)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |epg_programs(br.com.aldetra.tv.database.EpgProgramEntity).
              | Expected:
              |""".trimMargin() + _infoEpgPrograms + """
              |
              | Found:
              |""".trimMargin() + _existingEpgPrograms)
        }
        val _columnsFavorites: MutableMap<String, TableInfo.Column> = mutableMapOf()
        // Positions 1 to 3 set the key order as profileId, type, itemId. Lookups by profileId
        // alone, or by profileId and type, can use the key's leading columns.
        _columnsFavorites.put("profileId", TableInfo.Column("profileId", "TEXT", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsFavorites.put("type", TableInfo.Column("type", "TEXT", true, 2, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsFavorites.put("itemId", TableInfo.Column("itemId", "TEXT", true, 3, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsFavorites.put("createdAt", TableInfo.Column("createdAt", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysFavorites: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesFavorites: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesFavorites.add(TableInfo.Index("index_favorites_profileId", false, listOf("profileId"),
            listOf("ASC")))
        val _infoFavorites: TableInfo = TableInfo("favorites", _columnsFavorites, _foreignKeysFavorites,
            _indicesFavorites)
        val _existingFavorites: TableInfo = read(connection, "favorites")
        if (!_infoFavorites.equals(_existingFavorites)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |favorites(br.com.aldetra.tv.database.FavoriteEntity).
              | Expected:
              |""".trimMargin() + _infoFavorites + """
              |
              | Found:
              |""".trimMargin() + _existingFavorites)
        }
        // id is the only key column, so type and itemId are at position 0 here. That is the
        // difference from favorites and playback_progress, where they are part of the key.
        val _columnsWatchHistory: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsWatchHistory.put("id", TableInfo.Column("id", "TEXT", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsWatchHistory.put("profileId", TableInfo.Column("profileId", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsWatchHistory.put("type", TableInfo.Column("type", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsWatchHistory.put("itemId", TableInfo.Column("itemId", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsWatchHistory.put("title", TableInfo.Column("title", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsWatchHistory.put("imageUrl", TableInfo.Column("imageUrl", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsWatchHistory.put("lastWatchedAt", TableInfo.Column("lastWatchedAt", "INTEGER", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysWatchHistory: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesWatchHistory: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesWatchHistory.add(TableInfo.Index("index_watch_history_profileId", false,
            listOf("profileId"), listOf("ASC")))
        _indicesWatchHistory.add(TableInfo.Index("index_watch_history_lastWatchedAt", false,
            listOf("lastWatchedAt"), listOf("ASC")))
        val _infoWatchHistory: TableInfo = TableInfo("watch_history", _columnsWatchHistory,
            _foreignKeysWatchHistory, _indicesWatchHistory)
        val _existingWatchHistory: TableInfo = read(connection, "watch_history")
        if (!_infoWatchHistory.equals(_existingWatchHistory)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |watch_history(br.com.aldetra.tv.database.WatchHistoryEntity).
              | Expected:
              |""".trimMargin() + _infoWatchHistory + """
              |
              | Found:
              |""".trimMargin() + _existingWatchHistory)
        }
        // The same three-part key as favorites, followed by four not-null value columns:
        // positionMs, durationMs, updatedAt and completed.
        val _columnsPlaybackProgress: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsPlaybackProgress.put("profileId", TableInfo.Column("profileId", "TEXT", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsPlaybackProgress.put("type", TableInfo.Column("type", "TEXT", true, 2, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsPlaybackProgress.put("itemId", TableInfo.Column("itemId", "TEXT", true, 3, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsPlaybackProgress.put("positionMs", TableInfo.Column("positionMs", "INTEGER", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPlaybackProgress.put("durationMs", TableInfo.Column("durationMs", "INTEGER", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPlaybackProgress.put("updatedAt", TableInfo.Column("updatedAt", "INTEGER", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPlaybackProgress.put("completed", TableInfo.Column("completed", "INTEGER", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysPlaybackProgress: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesPlaybackProgress: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesPlaybackProgress.add(TableInfo.Index("index_playback_progress_profileId", false,
            listOf("profileId"), listOf("ASC")))
        val _infoPlaybackProgress: TableInfo = TableInfo("playback_progress",
            _columnsPlaybackProgress, _foreignKeysPlaybackProgress, _indicesPlaybackProgress)
        val _existingPlaybackProgress: TableInfo = read(connection, "playback_progress")
        if (!_infoPlaybackProgress.equals(_existingPlaybackProgress)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |playback_progress(br.com.aldetra.tv.database.PlaybackProgressEntity).
              | Expected:
              |""".trimMargin() + _infoPlaybackProgress + """
              |
              | Found:
              |""".trimMargin() + _existingPlaybackProgress)
        }
        // variantId is a not-null INTEGER with no foreign key expected, matching the CREATE
        // statement's plain column.
        val _columnsStreamHealthHistory: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsStreamHealthHistory.put("id", TableInfo.Column("id", "INTEGER", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsStreamHealthHistory.put("variantId", TableInfo.Column("variantId", "INTEGER", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsStreamHealthHistory.put("event", TableInfo.Column("event", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsStreamHealthHistory.put("valueMs", TableInfo.Column("valueMs", "INTEGER", false, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsStreamHealthHistory.put("timestamp", TableInfo.Column("timestamp", "INTEGER", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysStreamHealthHistory: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesStreamHealthHistory: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesStreamHealthHistory.add(TableInfo.Index("index_stream_health_history_variantId", false,
            listOf("variantId"), listOf("ASC")))
        _indicesStreamHealthHistory.add(TableInfo.Index("index_stream_health_history_timestamp", false,
            listOf("timestamp"), listOf("ASC")))
        val _infoStreamHealthHistory: TableInfo = TableInfo("stream_health_history",
            _columnsStreamHealthHistory, _foreignKeysStreamHealthHistory,
            _indicesStreamHealthHistory)
        val _existingStreamHealthHistory: TableInfo = read(connection, "stream_health_history")
        if (!_infoStreamHealthHistory.equals(_existingStreamHealthHistory)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |stream_health_history(br.com.aldetra.tv.database.StreamHealthHistoryEntity).
              | Expected:
              |""".trimMargin() + _infoStreamHealthHistory + """
              |
              | Found:
              |""".trimMargin() + _existingStreamHealthHistory)
        }
        // serverId and the five count columns are not-null, and finishedAt and message are
        // nullable. The two indexes below cover serverId and startedAt.
        val _columnsSyncHistory: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsSyncHistory.put("id", TableInfo.Column("id", "INTEGER", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsSyncHistory.put("serverId", TableInfo.Column("serverId", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsSyncHistory.put("startedAt", TableInfo.Column("startedAt", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsSyncHistory.put("finishedAt", TableInfo.Column("finishedAt", "INTEGER", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsSyncHistory.put("status", TableInfo.Column("status", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsSyncHistory.put("liveCount", TableInfo.Column("liveCount", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsSyncHistory.put("logicalCount", TableInfo.Column("logicalCount", "INTEGER", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSyncHistory.put("vodCount", TableInfo.Column("vodCount", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsSyncHistory.put("seriesCount", TableInfo.Column("seriesCount", "INTEGER", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSyncHistory.put("epgProgramCount", TableInfo.Column("epgProgramCount", "INTEGER", true,
            0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSyncHistory.put("message", TableInfo.Column("message", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysSyncHistory: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesSyncHistory: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesSyncHistory.add(TableInfo.Index("index_sync_history_serverId", false,
            listOf("serverId"), listOf("ASC")))
        _indicesSyncHistory.add(TableInfo.Index("index_sync_history_startedAt", false,
            listOf("startedAt"), listOf("ASC")))
        val _infoSyncHistory: TableInfo = TableInfo("sync_history", _columnsSyncHistory,
            _foreignKeysSyncHistory, _indicesSyncHistory)
        val _existingSyncHistory: TableInfo = read(connection, "sync_history")
        if (!_infoSyncHistory.equals(_existingSyncHistory)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |sync_history(br.com.aldetra.tv.database.SyncHistoryEntity).
              | Expected:
              |""".trimMargin() + _infoSyncHistory + """
              |
              | Found:
              |""".trimMargin() + _existingSyncHistory)
        }
        val _columnsDiagnosticEvents: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsDiagnosticEvents.put("id", TableInfo.Column("id", "INTEGER", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        // serverId is expected as nullable here. This is the one server-scoped table where a
        // missing server is allowed.
        _columnsDiagnosticEvents.put("serverId", TableInfo.Column("serverId", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsDiagnosticEvents.put("category", TableInfo.Column("category", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsDiagnosticEvents.put("message", TableInfo.Column("message", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsDiagnosticEvents.put("timestamp", TableInfo.Column("timestamp", "INTEGER", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysDiagnosticEvents: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesDiagnosticEvents: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesDiagnosticEvents.add(TableInfo.Index("index_diagnostic_events_serverId", false,
            listOf("serverId"), listOf("ASC")))
        _indicesDiagnosticEvents.add(TableInfo.Index("index_diagnostic_events_timestamp", false,
            listOf("timestamp"), listOf("ASC")))
        val _infoDiagnosticEvents: TableInfo = TableInfo("diagnostic_events",
            _columnsDiagnosticEvents, _foreignKeysDiagnosticEvents, _indicesDiagnosticEvents)
        val _existingDiagnosticEvents: TableInfo = read(connection, "diagnostic_events")
        if (!_infoDiagnosticEvents.equals(_existingDiagnosticEvents)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |diagnostic_events(br.com.aldetra.tv.database.DiagnosticEventEntity).
              | Expected:
              |""".trimMargin() + _infoDiagnosticEvents + """
              |
              | Found:
              |""".trimMargin() + _existingDiagnosticEvents)
        }
        // user_profiles has a TEXT key and three not-null columns, plus the isKids flag.
        val _columnsUserProfiles: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsUserProfiles.put("id", TableInfo.Column("id", "TEXT", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsUserProfiles.put("name", TableInfo.Column("name", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsUserProfiles.put("isActive", TableInfo.Column("isActive", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsUserProfiles.put("isKids", TableInfo.Column("isKids", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsUserProfiles.put("createdAt", TableInfo.Column("createdAt", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysUserProfiles: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesUserProfiles: MutableSet<TableInfo.Index> = mutableSetOf()
        // No indexes are expected, matching the CREATE statement, which declares none for this
        // table.
        val _infoUserProfiles: TableInfo = TableInfo("user_profiles", _columnsUserProfiles,
            _foreignKeysUserProfiles, _indicesUserProfiles)
        val _existingUserProfiles: TableInfo = read(connection, "user_profiles")
        if (!_infoUserProfiles.equals(_existingUserProfiles)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |user_profiles(br.com.aldetra.tv.database.UserProfileEntity).
              | Expected:
              |""".trimMargin() + _infoUserProfiles + """
              |
              | Found:
              |""".trimMargin() + _existingUserProfiles)
        }
        // All three columns are key columns, at positions 1, 2 and 3. content_blocks is the last
        // table checked, so a mismatch here is reported only after every other table has matched.
        val _columnsContentBlocks: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsContentBlocks.put("profileId", TableInfo.Column("profileId", "TEXT", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsContentBlocks.put("type", TableInfo.Column("type", "TEXT", true, 2, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsContentBlocks.put("itemId", TableInfo.Column("itemId", "TEXT", true, 3, null,
            TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysContentBlocks: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesContentBlocks: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoContentBlocks: TableInfo = TableInfo("content_blocks", _columnsContentBlocks,
            _foreignKeysContentBlocks, _indicesContentBlocks)
        val _existingContentBlocks: TableInfo = read(connection, "content_blocks")
        if (!_infoContentBlocks.equals(_existingContentBlocks)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |content_blocks(br.com.aldetra.tv.database.ContentBlockEntity).
              | Expected:
              |""".trimMargin() + _infoContentBlocks + """
              |
              | Found:
              |""".trimMargin() + _existingContentBlocks)
        }
        // Reached only when all 26 comparisons matched. The message is null because there is
        // nothing to report.
        return RoomOpenDelegate.ValidationResult(true, null)
      }

      // No rows are inserted on creation. A new database starts with empty entity tables and only
      // the identity row in room_master_table.
      public override fun onCreate(connection: SQLiteConnection): Unit {
      }

      // Nothing runs after migrations. Work added here would run after onPreMigrate and the
      // migration steps have finished.
      public override fun onPostMigrate(connection: SQLiteConnection): Unit {
      }
    }
    return _openDelegate
  }

  /**
   * Lists the tables whose writes notify observers. An observed query on a table missing from this
   * list would not refresh when that table changes. The names must match the real table names
   * exactly.
   */
  protected override fun createInvalidationTracker(): InvalidationTracker {
    // Empty because the schema has no FTS tables whose shadow tables would need mapping to a
    // parent table name.
    val _shadowTablesMap: MutableMap<String, String> = mutableMapOf()
    // Empty because no database views are declared, so no view needs mapping to the tables it
    // reads.
    val _viewTables: MutableMap<String, Set<String>> = mutableMapOf()
    return InvalidationTracker(this, _shadowTablesMap, _viewTables, "server_profiles",
        "raw_live_categories", "raw_live_channels", "canonical_channels", "channel_mappings",
        "channel_variants", "channel_customizations", "category_customizations", "custom_categories",
        "category_memberships", "my_tv_channels", "my_tv_sources", "vod_categories", "vod_items",
        "series_categories", "series_items", "episodes", "epg_programs", "favorites", "watch_history",
        "playback_progress", "stream_health_history", "sync_history", "diagnostic_events",
        "user_profiles", "content_blocks")
  }

  /**
   * Deletes every row from the 26 tables and keeps the tables, indexes and identity row. The false
   * flag says no foreign keys are involved, which matches the empty foreign-key sets used in
   * validation. Any table left out of this list keeps its rows.
   */
  public override fun clearAllTables() {
    super.performClear(false, "server_profiles", "raw_live_categories", "raw_live_channels",
        "canonical_channels", "channel_mappings", "channel_variants", "channel_customizations",
        "category_customizations", "custom_categories", "category_memberships", "my_tv_channels",
        "my_tv_sources", "vod_categories", "vod_items", "series_categories", "series_items",
        "episodes", "epg_programs", "favorites", "watch_history", "playback_progress",
        "stream_health_history", "sync_history", "diagnostic_events", "user_profiles",
        "content_blocks")
  }

  /**
   * Maps each DAO interface to the converter classes its implementation reports. The base class
   * uses this to confirm that every converter those eight DAOs need has been provided.
   */
  protected override fun getRequiredTypeConverterClasses(): Map<KClass<*>, List<KClass<*>>> {
    val _typeConvertersMap: MutableMap<KClass<*>, List<KClass<*>>> = mutableMapOf()
    // Each entry pairs an interface with the implementation that the lazy holders above construct.
    // A DAO added to the class needs an entry here as well as a lazy holder and an accessor.
    _typeConvertersMap.put(ServerDao::class, ServerDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(LiveDao::class, LiveDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(VodDao::class, VodDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(SeriesDao::class, SeriesDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(EpgDao::class, EpgDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(ProfileDao::class, ProfileDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(UserDataDao::class, UserDataDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(DiagnosticsDao::class, DiagnosticsDao_Impl.getRequiredConverters())
    return _typeConvertersMap
  }

  /**
   * Returns an empty set, because no auto-migration needs a spec object.
   */
  public override fun getRequiredAutoMigrationSpecClasses(): Set<KClass<out AutoMigrationSpec>> {
    val _autoMigrationSpecsSet: MutableSet<KClass<out AutoMigrationSpec>> = mutableSetOf()
    return _autoMigrationSpecsSet
  }

  public override
      /**
       * Returns an empty list, so this class adds no automatic migration steps between schema
       * versions.
       */
      fun createAutoMigrations(autoMigrationSpecs: Map<KClass<out AutoMigrationSpec>, AutoMigrationSpec>):
      List<Migration> {
    val _autoMigrations: MutableList<Migration> = mutableListOf()
    return _autoMigrations
  }

  /**
   * Reading value builds ServerDao_Impl on the first call and returns the same instance after
   * that. Every DAO accessor below works the same way over its own lazy holder.
   */
  public override fun serverDao(): ServerDao = _serverDao.value

  public override fun liveDao(): LiveDao = _liveDao.value

  public override fun vodDao(): VodDao = _vodDao.value

  public override fun seriesDao(): SeriesDao = _seriesDao.value

  public override fun epgDao(): EpgDao = _epgDao.value

  public override fun profileDao(): ProfileDao = _profileDao.value

  public override fun userDataDao(): UserDataDao = _userDataDao.value

  /**
   * diagnosticsDao is the last of the eight accessors. Each one maps to a lazy holder at the top
   * of the class and to an entry in getRequiredTypeConverterClasses.
   */
  public override fun diagnosticsDao(): DiagnosticsDao = _diagnosticsDao.value
}

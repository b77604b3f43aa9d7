/*
 * Implements LiveDao on Room's connection-level API, turning each method into one SQL statement
 * over the live-TV tables. These tables hold raw channels and categories per server, canonical
 * channels with their mappings and stream variants, per-profile channel and category
 * customizations, custom categories with memberships, and per-profile My TV channels with their
 * sources. Writes go through an entity insert adapter or a prepared statement, run by
 * performSuspending as a non-read-only call inside a transaction; one-shot reads run read-only
 * without one. Flow methods use createFlow, which re-runs the query whenever a listed table is
 * invalidated. Several deletes pick rows through a subquery on a parent table, so they must run
 * before that parent's rows are deleted.
 */
package br.com.aldetra.tv.database

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.appendPlaceholders
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass
import kotlinx.coroutines.flow.Flow

/**
 * Keeps no state besides the database handle and the adapters built at construction. In each
 * adapter the column list in createQuery and the bind indices are paired by position, so column i
 * gets the value bound at index i; reordering one without the other shifts values into the wrong
 * columns. Each method that prepares its own statement closes it in a finally block, so a failing
 * bind or step still releases the statement before the error propagates.
 */
@Suppress("UNCHECKED_CAST")
class LiveDao_Impl(
    private val __db: RoomDatabase,
) : LiveDao {
    /**
     * Binds all twelve columns, including the text id chosen by the caller; no id is generated
     * here. With INSERT OR REPLACE, a row that clashes with an existing one on a primary or unique
     * key replaces it instead of raising a constraint error. For example, upserting an entity with
     * id "x" twice leaves one row carrying the second call's field values.
     */
    private val __insertAdapterOfCanonicalChannelEntity: EntityInsertAdapter<CanonicalChannelEntity> = object : EntityInsertAdapter<CanonicalChannelEntity>() {
        override fun createQuery(): String = "INSERT OR REPLACE INTO `canonical_channels` (`id`,`serverId`,`canonicalKey`,`displayName`,`logoUrl`,`originalCategoryId`,`mappingSource`,`confidence`,`sortOrder`,`channelNumber`,`createdAt`,`updatedAt`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?)"

        override fun bind(statement: SQLiteStatement, entity: CanonicalChannelEntity) {
            // The bind indices start at 1, as SQLite parameters do, and follow the column order
            // written in createQuery.
            statement.bindText(1, entity.id)
            statement.bindText(2, entity.serverId)
            statement.bindText(3, entity.canonicalKey)
            statement.bindText(4, entity.displayName)
            // Nullable fields get an explicit bindNull. When a list is inserted, the adapter
            // resets the same statement and binds it again for each item, so an explicit NULL
            // keeps the previous item's value from carrying over into this one.
            entity.logoUrl.let { if (it == null) statement.bindNull(5) else statement.bindText(5, it) }
            entity.originalCategoryId.let { if (it == null) statement.bindNull(6) else statement.bindText(6, it) }
            statement.bindText(7, entity.mappingSource)
            // Kotlin Int fields are widened to Long because SQLite binds integers as 64-bit
            // values; readCanonicalChannelEntity narrows them back with toInt.
            statement.bindLong(8, entity.confidence.toLong())
            statement.bindLong(9, entity.sortOrder.toLong())
            // A null channelNumber is stored as NULL rather than as 0, so readers can tell "no
            // number" apart from channel 0.
            entity.channelNumber.let { if (it == null) statement.bindNull(10) else statement.bindLong(10, it.toLong()) }
            statement.bindLong(11, entity.createdAt)
            statement.bindLong(12, entity.updatedAt)
        }
    }

    /**
     * Upserts category customizations; passing an existing id through OR REPLACE overwrites that
     * row with the entity's fields.
     */
    private val __insertAdapterOfCategoryCustomizationEntity: EntityInsertAdapter<CategoryCustomizationEntity> = object : EntityInsertAdapter<CategoryCustomizationEntity>() {
        // nullif(?, 0) turns an id of 0 into NULL, so SQLite chooses the key for a new row; any
        // other id is kept as given. For example, id 0 inserts a fresh row, while id 7 replaces
        // the row whose id is 7.
        override fun createQuery(): String = "INSERT OR REPLACE INTO `category_customizations` (`id`,`serverId`,`categoryId`,`customName`,`hidden`,`sortOrder`) VALUES (nullif(?, 0),?,?,?,?,?)"

        override fun bind(statement: SQLiteStatement, entity: CategoryCustomizationEntity) {
            statement.bindLong(1, entity.id)
            statement.bindText(2, entity.serverId)
            statement.bindText(3, entity.categoryId)
            entity.customName.let { if (it == null) statement.bindNull(4) else statement.bindText(4, it) }
            // Booleans are stored as 1 or 0. The reader treats any nonzero value as true, so a
            // stored 2 would also come back as true.
            statement.bindLong(5, if (entity.hidden) 1L else 0L)
            statement.bindLong(6, entity.sortOrder.toLong())
        }
    }

    /**
     * Used only by upsertMembership. Unlike the other adapters, it is an instance of
     * CategoryMembershipInsertAdapter rather than an inline object, so its SQL and bind order are
     * defined there.
     */
    private val __insertAdapterOfCategoryMembershipEntity: EntityInsertAdapter<CategoryMembershipEntity> = CategoryMembershipInsertAdapter()

    /**
     * Stores one profile's overrides for a logical channel: twelve columns with a database-chosen
     * id when id is 0. Each override that is null is written as NULL, which
     * readChannelCustomizationEntity returns as null again.
     */
    private val __insertAdapterOfChannelCustomizationEntity: EntityInsertAdapter<ChannelCustomizationEntity> = object : EntityInsertAdapter<ChannelCustomizationEntity>() {
        override fun createQuery(): String = "INSERT OR REPLACE INTO `channel_customizations` (`id`,`profileId`,`logicalChannelId`,`customName`,`customLogoUrl`,`hidden`,`regionOverride`,`qualityOverride`,`codecOverride`,`preferredVariantId`,`epgChannelIdOverride`,`customNumber`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?)"

        override fun bind(statement: SQLiteStatement, entity: ChannelCustomizationEntity) {
            // The raw id is bound here and the SQL's nullif maps 0 to NULL; changing this bind to
            // a nonzero default would stop new rows from getting generated keys.
            statement.bindLong(1, entity.id)
            statement.bindText(2, entity.profileId)
            statement.bindText(3, entity.logicalChannelId)
            entity.customName.let { if (it == null) statement.bindNull(4) else statement.bindText(4, it) }
            entity.customLogoUrl.let { if (it == null) statement.bindNull(5) else statement.bindText(5, it) }
            statement.bindLong(6, if (entity.hidden) 1L else 0L)
            entity.regionOverride.let { if (it == null) statement.bindNull(7) else statement.bindText(7, it) }
            entity.qualityOverride.let { if (it == null) statement.bindNull(8) else statement.bindText(8, it) }
            entity.codecOverride.let { if (it == null) statement.bindNull(9) else statement.bindText(9, it) }
            // preferredVariantId is already a Long, so it is bound without conversion;
            // customNumber below is an Int and needs widening.
            entity.preferredVariantId.let { if (it == null) statement.bindNull(10) else statement.bindLong(10, it) }
            entity.epgChannelIdOverride.let { if (it == null) statement.bindNull(11) else statement.bindText(11, it) }
            entity.customNumber.let { if (it == null) statement.bindNull(12) else statement.bindLong(12, it.toLong()) }
        }
    }

    /**
     * Stores which canonical key a raw stable identity was mapped to, with its source, confidence
     * and ignored flag. A new mapping uses id 0 so the database assigns the key; OR REPLACE lets a
     * clashing row be overwritten.
     */
    private val __insertAdapterOfChannelMappingEntity: EntityInsertAdapter<ChannelMappingEntity> = object : EntityInsertAdapter<ChannelMappingEntity>() {
        override fun createQuery(): String = "INSERT OR REPLACE INTO `channel_mappings` (`id`,`serverId`,`rawStableIdentity`,`canonicalKey`,`source`,`confidence`,`ignored`,`createdAt`) VALUES (nullif(?, 0),?,?,?,?,?,?,?)"

        override fun bind(statement: SQLiteStatement, entity: ChannelMappingEntity) {
            statement.bindLong(1, entity.id)
            statement.bindText(2, entity.serverId)
            statement.bindText(3, entity.rawStableIdentity)
            statement.bindText(4, entity.canonicalKey)
            statement.bindText(5, entity.source)
            // Confidence is an Int stored as a 64-bit integer and read back through
            // getLong().toInt().
            statement.bindLong(6, entity.confidence.toLong())
            statement.bindLong(7, if (entity.ignored) 1L else 0L)
            statement.bindLong(8, entity.createdAt)
        }
    }

    /**
     * Inserts stream variants with all twenty-four columns in one statement. This column list and
     * bind order repeat in __updateAdapterOfChannelVariantEntity and readChannelVariantEntity, so
     * adding a field to the entity means changing all three places in step.
     */
    private val __insertAdapterOfChannelVariantEntity: EntityInsertAdapter<ChannelVariantEntity> = object : EntityInsertAdapter<ChannelVariantEntity>() {
        override fun createQuery(): String = "INSERT OR REPLACE INTO `channel_variants` (`id`,`serverId`,`logicalChannelId`,`rawChannelId`,`streamId`,`sourceName`,`region`,`resolutionClass`,`codec`,`fps`,`isBackup`,`isEnabled`,`isPrimary`,`manualPriority`,`containerExtension`,`observedWidth`,`observedHeight`,`observedCodec`,`observedFps`,`observedBitrate`,`healthScore`,`failureCount`,`lastFailureAt`,`lastSuccessAt`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

        override fun bind(statement: SQLiteStatement, entity: ChannelVariantEntity) {
            statement.bindLong(1, entity.id)
            statement.bindText(2, entity.serverId)
            statement.bindText(3, entity.logicalChannelId)
            // rawChannelId is a Long and bound as is, while streamId is an Int and is widened; the
            // reader narrows streamId back with toInt.
            statement.bindLong(4, entity.rawChannelId)
            statement.bindLong(5, entity.streamId.toLong())
            statement.bindText(6, entity.sourceName)
            entity.region.let { if (it == null) statement.bindNull(7) else statement.bindText(7, it) }
            statement.bindText(8, entity.resolutionClass)
            statement.bindText(9, entity.codec)
            entity.fps.let { if (it == null) statement.bindNull(10) else statement.bindLong(10, it.toLong()) }
            statement.bindLong(11, if (entity.isBackup) 1L else 0L)
            statement.bindLong(12, if (entity.isEnabled) 1L else 0L)
            statement.bindLong(13, if (entity.isPrimary) 1L else 0L)
            statement.bindLong(14, entity.manualPriority.toLong())
            entity.containerExtension.let { if (it == null) statement.bindNull(15) else statement.bindText(15, it) }
            entity.observedWidth.let { if (it == null) statement.bindNull(16) else statement.bindLong(16, it.toLong()) }
            entity.observedHeight.let { if (it == null) statement.bindNull(17) else statement.bindLong(17, it.toLong()) }
            entity.observedCodec.let { if (it == null) statement.bindNull(18) else statement.bindText(18, it) }
            // observedFps is a Float stored as REAL through bindDouble and read back with
            // getDouble().toFloat(). The round trip keeps the Float value: 29.97f widens to a
            // double near 29.96999931 and narrows back to 29.97f.
            entity.observedFps.let { if (it == null) statement.bindNull(19) else statement.bindDouble(19, it.toDouble()) }
            entity.observedBitrate.let { if (it == null) statement.bindNull(20) else statement.bindLong(20, it) }
            // healthScore and failureCount are non-null Ints, so they are always bound as integers
            // with no NULL case.
            statement.bindLong(21, entity.healthScore.toLong())
            statement.bindLong(22, entity.failureCount.toLong())
            // Timestamps are bound as raw Long values with no unit conversion, so they come back
            // exactly as stored, and a null timestamp stays NULL.
            entity.lastFailureAt.let { if (it == null) statement.bindNull(23) else statement.bindLong(23, it) }
            entity.lastSuccessAt.let { if (it == null) statement.bindNull(24) else statement.bindLong(24, it) }
        }
    }

    /**
     * Custom categories carry a caller-supplied text id, so there is no nullif here; upserting the
     * same id again replaces the earlier row.
     */
    private val __insertAdapterOfCustomCategoryEntity: EntityInsertAdapter<CustomCategoryEntity> = object : EntityInsertAdapter<CustomCategoryEntity>() {
        override fun createQuery(): String = "INSERT OR REPLACE INTO `custom_categories` (`id`,`profileId`,`name`,`sortOrder`,`hidden`) VALUES (?,?,?,?,?)"

        override fun bind(statement: SQLiteStatement, entity: CustomCategoryEntity) {
            statement.bindText(1, entity.id)
            statement.bindText(2, entity.profileId)
            statement.bindText(3, entity.name)
            statement.bindLong(4, entity.sortOrder.toLong())
            statement.bindLong(5, if (entity.hidden) 1L else 0L)
        }
    }

    /**
     * Stores a profile's My TV lineup entries per server, keyed by a caller-supplied text id.
     * canonicalKey, channelNumber and logoUrl may be NULL.
     */
    private val __insertAdapterOfMyTvChannelEntity: EntityInsertAdapter<MyTvChannelEntity> = object : EntityInsertAdapter<MyTvChannelEntity>() {
        override fun createQuery(): String = "INSERT OR REPLACE INTO `my_tv_channels` (`id`,`profileId`,`serverId`,`lineupIndex`,`channelNumber`,`canonicalKey`,`displayName`,`logoUrl`,`sortOrder`,`createdAt`,`updatedAt`) VALUES (?,?,?,?,?,?,?,?,?,?,?)"

        override fun bind(statement: SQLiteStatement, entity: MyTvChannelEntity) {
            statement.bindText(1, entity.id)
            statement.bindText(2, entity.profileId)
            statement.bindText(3, entity.serverId)
            // lineupIndex is a non-null Int, while channelNumber on the next line is nullable and
            // may be NULL.
            statement.bindLong(4, entity.lineupIndex.toLong())
            entity.channelNumber.let { if (it == null) statement.bindNull(5) else statement.bindLong(5, it.toLong()) }
            entity.canonicalKey.let { if (it == null) statement.bindNull(6) else statement.bindText(6, it) }
            statement.bindText(7, entity.displayName)
            entity.logoUrl.let { if (it == null) statement.bindNull(8) else statement.bindText(8, it) }
            statement.bindLong(9, entity.sortOrder.toLong())
            statement.bindLong(10, entity.createdAt)
            statement.bindLong(11, entity.updatedAt)
        }
    }

    /**
     * Links a virtual My TV channel to a logical channel with a priority. The statement has no id
     * column, so which rows count as clashing under OR REPLACE depends only on the table's keys.
     */
    private val __insertAdapterOfMyTvSourceEntity: EntityInsertAdapter<MyTvSourceEntity> = object : EntityInsertAdapter<MyTvSourceEntity>() {
        override fun createQuery(): String = "INSERT OR REPLACE INTO `my_tv_sources` (`virtualChannelId`,`logicalChannelId`,`sourcePriority`) VALUES (?,?,?)"

        override fun bind(statement: SQLiteStatement, entity: MyTvSourceEntity) {
            statement.bindText(1, entity.virtualChannelId)
            statement.bindText(2, entity.logicalChannelId)
            // sourcePriority is the first sort key in myTvVariants and myTvVariantsNow, where
            // higher values come first.
            statement.bindLong(3, entity.sourcePriority.toLong())
        }
    }

    /**
     * Stores categories as they arrived from a server. The key is the pair of serverId and
     * categoryId, given by the caller, and parentId may be NULL for top-level entries.
     */
    private val __insertAdapterOfRawLiveCategoryEntity: EntityInsertAdapter<RawLiveCategoryEntity> = object : EntityInsertAdapter<RawLiveCategoryEntity>() {
        override fun createQuery(): String = "INSERT OR REPLACE INTO `raw_live_categories` (`serverId`,`categoryId`,`name`,`parentId`) VALUES (?,?,?,?)"

        override fun bind(statement: SQLiteStatement, entity: RawLiveCategoryEntity) {
            statement.bindText(1, entity.serverId)
            statement.bindText(2, entity.categoryId)
            statement.bindText(3, entity.name)
            entity.parentId.let { if (it == null) statement.bindNull(4) else statement.bindText(4, it) }
        }
    }

    /**
     * Stores raw channels from a server, with a database-chosen id when id is 0. rawNow and
     * rawCount later filter on isRemoved, so a channel can be hidden by setting that flag instead
     * of deleting the row.
     */
    private val __insertAdapterOfRawLiveChannelEntity: EntityInsertAdapter<RawLiveChannelEntity> = object : EntityInsertAdapter<RawLiveChannelEntity>() {
        override fun createQuery(): String = "INSERT OR REPLACE INTO `raw_live_channels` (`id`,`serverId`,`streamId`,`name`,`streamIcon`,`epgChannelId`,`categoryId`,`added`,`tvArchive`,`directSource`,`containerExtension`,`stableIdentity`,`lastSeenAt`,`isRemoved`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?,?,?)"

        override fun bind(statement: SQLiteStatement, entity: RawLiveChannelEntity) {
            statement.bindLong(1, entity.id)
            statement.bindText(2, entity.serverId)
            // streamId is an Int widened to Long for binding and narrowed back with toInt when
            // read.
            statement.bindLong(3, entity.streamId.toLong())
            statement.bindText(4, entity.name)
            entity.streamIcon.let { if (it == null) statement.bindNull(5) else statement.bindText(5, it) }
            entity.epgChannelId.let { if (it == null) statement.bindNull(6) else statement.bindText(6, it) }
            entity.categoryId.let { if (it == null) statement.bindNull(7) else statement.bindText(7, it) }
            entity.added.let { if (it == null) statement.bindNull(8) else statement.bindLong(8, it) }
            statement.bindLong(9, if (entity.tvArchive) 1L else 0L)
            entity.directSource.let { if (it == null) statement.bindNull(10) else statement.bindText(10, it) }
            entity.containerExtension.let { if (it == null) statement.bindNull(11) else statement.bindText(11, it) }
            // stableIdentity is non-null text; channel_mappings refers to raw channels through a
            // column named rawStableIdentity.
            statement.bindText(12, entity.stableIdentity)
            statement.bindLong(13, entity.lastSeenAt)
            // isRemoved is written as 1 or 0; rawNow and rawCount keep only rows where it is 0.
            statement.bindLong(14, if (entity.isRemoved) 1L else 0L)
        }
    }

    /**
     * Rewrites every column of the variant matched by id; the id is bound twice, once in SET and
     * once in WHERE, so the key is set to itself. With OR ABORT, a constraint violation aborts
     * this statement and raises an error, and an entity whose id matches no row leaves the table
     * unchanged.
     */
    private val __updateAdapterOfChannelVariantEntity: EntityDeleteOrUpdateAdapter<ChannelVariantEntity> = object : EntityDeleteOrUpdateAdapter<ChannelVariantEntity>() {
        override fun createQuery(): String = "UPDATE OR ABORT `channel_variants` SET `id` = ?,`serverId` = ?,`logicalChannelId` = ?,`rawChannelId` = ?,`streamId` = ?,`sourceName` = ?,`region` = ?,`resolutionClass` = ?,`codec` = ?,`fps` = ?,`isBackup` = ?,`isEnabled` = ?,`isPrimary` = ?,`manualPriority` = ?,`containerExtension` = ?,`observedWidth` = ?,`observedHeight` = ?,`observedCodec` = ?,`observedFps` = ?,`observedBitrate` = ?,`healthScore` = ?,`failureCount` = ?,`lastFailureAt` = ?,`lastSuccessAt` = ? WHERE `id` = ?"

        override fun bind(statement: SQLiteStatement, entity: ChannelVariantEntity) {
            statement.bindLong(1, entity.id)
            statement.bindText(2, entity.serverId)
            statement.bindText(3, entity.logicalChannelId)
            statement.bindLong(4, entity.rawChannelId)
            statement.bindLong(5, entity.streamId.toLong())
            statement.bindText(6, entity.sourceName)
            entity.region.let { if (it == null) statement.bindNull(7) else statement.bindText(7, it) }
            statement.bindText(8, entity.resolutionClass)
            statement.bindText(9, entity.codec)
            entity.fps.let { if (it == null) statement.bindNull(10) else statement.bindLong(10, it.toLong()) }
            statement.bindLong(11, if (entity.isBackup) 1L else 0L)
            statement.bindLong(12, if (entity.isEnabled) 1L else 0L)
            statement.bindLong(13, if (entity.isPrimary) 1L else 0L)
            statement.bindLong(14, entity.manualPriority.toLong())
            entity.containerExtension.let { if (it == null) statement.bindNull(15) else statement.bindText(15, it) }
            entity.observedWidth.let { if (it == null) statement.bindNull(16) else statement.bindLong(16, it.toLong()) }
            entity.observedHeight.let { if (it == null) statement.bindNull(17) else statement.bindLong(17, it.toLong()) }
            entity.observedCodec.let { if (it == null) statement.bindNull(18) else statement.bindText(18, it) }
            entity.observedFps.let { if (it == null) statement.bindNull(19) else statement.bindDouble(19, it.toDouble()) }
            entity.observedBitrate.let { if (it == null) statement.bindNull(20) else statement.bindLong(20, it) }
            statement.bindLong(21, entity.healthScore.toLong())
            statement.bindLong(22, entity.failureCount.toLong())
            entity.lastFailureAt.let { if (it == null) statement.bindNull(23) else statement.bindLong(23, it) }
            entity.lastSuccessAt.let { if (it == null) statement.bindNull(24) else statement.bindLong(24, it) }
            // Index 25 feeds the WHERE clause; indices 1 to 24 mirror the insert adapter's order
            // exactly.
            statement.bindLong(25, entity.id)
        }
    }

    /**
     * Inserts the whole list inside one write transaction, so if any item fails, the batch is
     * rolled back rather than left half-written. An empty list writes nothing.
     */
    override suspend fun upsertRaw(items: List<RawLiveChannelEntity>): Unit = performSuspending(__db, false, true) { _connection ->
        __insertAdapterOfRawLiveChannelEntity.insert(_connection, items)
    }

    /**
     * Returns only rows not flagged as removed, in ascending id order. When ids are generated on
     * insert, that order matches insertion order.
     */
    override suspend fun rawNow(serverId: String): List<RawLiveChannelEntity> {
        val _sql: String = "SELECT * FROM raw_live_channels WHERE serverId=? AND isRemoved=0 ORDER BY id"
        return performSuspending(__db, true, false) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                var _argIndex: Int = 1
                _stmt.bindText(_argIndex, serverId)
                // The shared reader resolves columns by name, so the result does not depend on the
                // table's physical column order behind SELECT *.
                readRawLiveChannelEntity(_stmt)
            } finally {
                _stmt.close()
            }
        }
    }

    /**
     * Does not filter on isRemoved, so a channel that rawNow hides can still be found here by its
     * id.
     */
    override suspend fun rawById(id: Long): RawLiveChannelEntity? {
        val _sql: String = "SELECT * FROM raw_live_channels WHERE id=?"
        return performSuspending(__db, true, false) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                var _argIndex: Int = 1
                _stmt.bindLong(_argIndex, id)
                // firstOrNull returns null when no row has this id, instead of throwing.
                readRawLiveChannelEntity(_stmt).firstOrNull()
            } finally {
                _stmt.close()
            }
        }
    }

    /**
     * Counts the same rows that rawNow would return, since both use the same serverId and
     * isRemoved filter.
     */
    override suspend fun rawCount(serverId: String): Int {
        val _sql: String = "SELECT COUNT(*) FROM raw_live_channels WHERE serverId=? AND isRemoved=0"
        return performSuspending(__db, true, false) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                var _argIndex: Int = 1
                _stmt.bindText(_argIndex, serverId)
                // COUNT(*) always produces one row, even when the count is 0, so the else branch
                // only covers a step that reports no row.
                if (_stmt.step()) _stmt.getLong(0).toInt() else 0
            } finally {
                _stmt.close()
            }
        }
    }

    /**
     * Returns each distinct EPG id once for the server. Unlike rawNow, this query does not filter
     * on isRemoved, so ids of removed channels are included.
     */
    override suspend fun rawEpgIds(serverId: String): List<String?> {
        val _sql: String = "SELECT DISTINCT epgChannelId FROM raw_live_channels WHERE serverId=? AND epgChannelId IS NOT NULL"
        return performSuspending(__db, true, false) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                var _argIndex: Int = 1
                _stmt.bindText(_argIndex, serverId)
                val _result: MutableList<String?> = mutableListOf()
                while (_stmt.step()) {
                    // Because the WHERE clause excludes NULL epgChannelId, the null branch is not
                    // reached for these results, although the list type still allows null.
                    _result.add(if (_stmt.isNull(0)) null else _stmt.getText(0))
                }
                _result
            } finally {
                _stmt.close()
            }
        }
    }

    /**
     * Hard-deletes every raw channel of the server, including rows already flagged isRemoved.
     * Other tables keyed by the same serverId have their own delete methods and are not touched
     * here.
     */
    override suspend fun deleteServerRaw(serverId: String): Unit {
        val _sql: String = "DELETE FROM raw_live_channels WHERE serverId=?"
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

    /**
     * Upserts raw categories in one transaction; an entity with an existing (serverId, categoryId)
     * pair replaces the stored row.
     */
    override suspend fun upsertCategories(items: List<RawLiveCategoryEntity>): Unit = performSuspending(__db, false, true) { _connection ->
        __insertAdapterOfRawLiveCategoryEntity.insert(_connection, items)
    }

    /**
     * Emits the server's categories ordered by name, and emits again whenever raw_live_categories
     * is invalidated by any write, even writes for other servers.
     */
    override fun categories(serverId: String): Flow<List<RawLiveCategoryEntity>> {
        val _sql: String = "SELECT * FROM raw_live_categories WHERE serverId=? ORDER BY name"
        return createFlow(__db, false, arrayOf("raw_live_categories")) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                var _argIndex: Int = 1
                _stmt.bindText(_argIndex, serverId)
                readRawLiveCategoryEntity(_stmt)
            } finally {
                _stmt.close()
            }
        }
    }

    /**
     * Runs the same query as categories once and returns a snapshot that does not update later.
     */
    override suspend fun categoriesNow(serverId: String): List<RawLiveCategoryEntity> {
        val _sql: String = "SELECT * FROM raw_live_categories WHERE serverId=? ORDER BY name"
        return performSuspending(__db, true, false) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                var _argIndex: Int = 1
                _stmt.bindText(_argIndex, serverId)
                readRawLiveCategoryEntity(_stmt)
            } finally {
                _stmt.close()
            }
        }
    }

    /**
     * Removes all raw categories of the server; category_customizations rows for that server are
     * left in place until deleteServerCategoryCustomizations runs.
     */
    override suspend fun deleteServerCategories(serverId: String): Unit {
        val _sql: String = "DELETE FROM raw_live_categories WHERE serverId=?"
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

    /**
     * Upserts canonical channels in one transaction; because ids are supplied by the caller,
     * repeating an id replaces the earlier row.
     */
    override suspend fun upsertLogical(items: List<CanonicalChannelEntity>): Unit = performSuspending(__db, false, true) { _connection ->
        __insertAdapterOfCanonicalChannelEntity.insert(_connection, items)
    }

    /**
     * Emits the server's canonical channels in sortOrder and re-queries on any change to
     * canonical_channels.
     */
    override fun logical(serverId: String): Flow<List<CanonicalChannelEntity>> {
        val _sql: String = "SELECT * FROM canonical_channels WHERE serverId=? ORDER BY sortOrder"
        return createFlow(__db, false, arrayOf("canonical_channels")) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                var _argIndex: Int = 1
                _stmt.bindText(_argIndex, serverId)
                readCanonicalChannelEntity(_stmt)
            } finally {
                _stmt.close()
            }
        }
    }

    /**
     * Gives a single snapshot of the same query as logical.
     */
    override suspend fun logicalNow(serverId: String): List<CanonicalChannelEntity> {
        val _sql: String = "SELECT * FROM canonical_channels WHERE serverId=? ORDER BY sortOrder"
        return performSuspending(__db, true, false) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                var _argIndex: Int = 1
                _stmt.bindText(_argIndex, serverId)
                readCanonicalChannelEntity(_stmt)
            } finally {
                _stmt.close()
            }
        }
    }

    /**
     * Looks up by id alone, without a server filter; returns null when no row matches.
     */
    override suspend fun logicalById(id: String): CanonicalChannelEntity? {
        val _sql: String = "SELECT * FROM canonical_channels WHERE id=?"
        return performSuspending(__db, true, false) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                var _argIndex: Int = 1
                _stmt.bindText(_argIndex, id)
                readCanonicalChannelEntity(_stmt).firstOrNull()
            } finally {
                _stmt.close()
            }
        }
    }

    /**
     * Returns only the id column. With no ORDER BY the order is unspecified, so callers should
     * treat the result as a set.
     */
    override suspend fun logicalIds(serverId: String): List<String> {
        val _sql: String = "SELECT id FROM canonical_channels WHERE serverId=?"
        return performSuspending(__db, true, false) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                var _argIndex: Int = 1
                _stmt.bindText(_argIndex, serverId)
                val _result: MutableList<String> = mutableListOf()
                while (_stmt.step()) {
                    _result.add(_stmt.getText(0))
                }
                _result
            } finally {
                _stmt.close()
            }
        }
    }

    /**
     * Counts every canonical row of the server; this table has no removed flag to exclude.
     */
    override suspend fun logicalCount(serverId: String): Int {
        val _sql: String = "SELECT COUNT(*) FROM canonical_channels WHERE serverId=?"
        return performSuspending(__db, true, false) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                var _argIndex: Int = 1
                _stmt.bindText(_argIndex, serverId)
                if (_stmt.step()) _stmt.getLong(0).toInt() else 0
            } finally {
                _stmt.close()
            }
        }
    }

    /**
     * Does a substring search on display name or canonical key. LIKE in SQLite ignores case only
     * for ASCII letters, and a % or _ inside the query acts as a wildcard. For example, serverId
     * "s1", query "news", limit 20 returns up to 20 channels of s1 whose name or key contains
     * "news", in sortOrder.
     */
    override suspend fun searchLogical(serverId: String, query: String, limit: Int): List<CanonicalChannelEntity> {
        val _sql: String = "SELECT * FROM canonical_channels WHERE serverId=? AND (displayName LIKE '%' || ? || '%' OR canonicalKey LIKE '%' || ? || '%') ORDER BY sortOrder LIMIT ?"
        return performSuspending(__db, true, false) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                var _argIndex: Int = 1
                _stmt.bindText(_argIndex, serverId)
                // The query text is bound twice because the SQL has one placeholder for
                // displayName and one for canonicalKey. The bind order is serverId, query, query,
                // limit, which gives indices 1 to 4.
                _argIndex++
                _stmt.bindText(_argIndex, query)
                _argIndex++
                _stmt.bindText(_argIndex, query)
                _argIndex++
                _stmt.bindLong(_argIndex, limit.toLong())
                readCanonicalChannelEntity(_stmt)
            } finally {
                _stmt.close()
            }
        }
    }

    /**
     * Deletes by id regardless of server; variants, mappings and customizations that refer to this
     * channel are not removed here.
     */
    override suspend fun deleteLogical(id: String): Unit {
        val _sql: String = "DELETE FROM canonical_channels WHERE id=?"
        return performSuspending(__db, false, true) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                var _argIndex: Int = 1
                _stmt.bindText(_argIndex, id)
                _stmt.step()
            } finally {
                _stmt.close()
            }
        }
    }

    /**
     * Deletes the listed canonical ids, but only if they belong to serverId, so an id from another
     * server is left alone.
     */
    override suspend fun deleteLogicalByIds(serverId: String, ids: List<String>): Unit {
        val _stringBuilder: StringBuilder = StringBuilder()
        _stringBuilder.append("DELETE FROM canonical_channels WHERE serverId=? AND id IN ")
        _stringBuilder.append("(")
        // Writes one placeholder per id. For ids ["a","b","c"] the SQL ends in "id IN (?,?,?)",
        // serverId binds at 1 and a, b, c bind at 2, 3 and 4. An empty list gives "IN ()", which
        // SQLite accepts as an empty set, so nothing is deleted. Each id uses one bound parameter,
        // so the list size plus one must stay within SQLite's host-parameter limit.
        appendPlaceholders(_stringBuilder, ids.size)
        _stringBuilder.append(")")
        val _sql: String = _stringBuilder.toString()
        return performSuspending(__db, false, true) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                var _argIndex: Int = 1
                _stmt.bindText(_argIndex, serverId)
                _argIndex++
                for (_item in ids) {
                    _stmt.bindText(_argIndex, _item)
                    _argIndex++
                }
                _stmt.step()
            } finally {
                _stmt.close()
            }
        }
    }

    /**
     * Removes all canonical channels of the server in one statement.
     */
    override suspend fun deleteServerLogical(serverId: String): Unit {
        val _sql: String = "DELETE FROM canonical_channels WHERE serverId=?"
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

    /**
     * Upserts a single mapping; an id of 0 becomes a new row through the adapter's nullif.
     */
    override suspend fun upsertMapping(item: ChannelMappingEntity): Unit = performSuspending(__db, false, true) { _connection ->
        __insertAdapterOfChannelMappingEntity.insert(_connection, item)
    }

    /**
     * Upserts all mappings in one transaction, so either every item is written or none is.
     */
    override suspend fun upsertMappings(items: List<ChannelMappingEntity>): Unit = performSuspending(__db, false, true) { _connection ->
        __insertAdapterOfChannelMappingEntity.insert(_connection, items)
    }

    /**
     * Returns every mapping of the server, ignored ones included, in ascending id order.
     */
    override suspend fun mappings(serverId: String): List<ChannelMappingEntity> {
        val _sql: String = "SELECT * FROM channel_mappings WHERE serverId=? ORDER BY id"
        return performSuspending(__db, true, false) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                var _argIndex: Int = 1
                _stmt.bindText(_argIndex, serverId)
                readChannelMappingEntity(_stmt)
            } finally {
                _stmt.close()
            }
        }
    }

    /**
     * Keeps only the mappings whose source equals manualSource and deletes the rest for this
     * server. For example, with sources "auto", "fuzzy" and "manual" and manualSource "manual",
     * only the "manual" rows survive. The comparison is exact and case-sensitive.
     */
    override suspend fun deleteNonManualMappings(serverId: String, manualSource: String): Unit {
        val _sql: String = "DELETE FROM channel_mappings WHERE serverId=? AND source!=?"
        return performSuspending(__db, false, true) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                var _argIndex: Int = 1
                _stmt.bindText(_argIndex, serverId)
                _argIndex++
                _stmt.bindText(_argIndex, manualSource)
                _stmt.step()
            } finally {
                _stmt.close()
            }
        }
    }

    /**
     * Removes every mapping of the server, manual ones included.
     */
    override suspend fun deleteServerMappings(serverId: String): Unit {
        val _sql: String = "DELETE FROM channel_mappings WHERE serverId=?"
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

    /**
     * Inserts or replaces variants in one transaction; an entity with id 0 gets a new database
     * key.
     */
    override suspend fun upsertVariants(items: List<ChannelVariantEntity>): Unit = performSuspending(__db, false, true) { _connection ->
        __insertAdapterOfChannelVariantEntity.insert(_connection, items)
    }

    /**
     * Updates the row matched by the entity's id. The count returned by handle is discarded, so
     * updating a variant that no longer exists finishes without error.
     */
    override suspend fun updateVariant(item: ChannelVariantEntity): Unit = performSuspending(__db, false, true) { _connection ->
        __updateAdapterOfChannelVariantEntity.handle(_connection, item)
    }

    /**
     * Emits a logical channel's variants with the highest manualPriority first, ties broken by
     * ascending id, and re-queries on any change to channel_variants.
     */
    override fun variants(logicalId: String): Flow<List<ChannelVariantEntity>> {
        val _sql: String = "SELECT * FROM channel_variants WHERE logicalChannelId=? ORDER BY manualPriority DESC, id"
        return createFlow(__db, false, arrayOf("channel_variants")) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                var _argIndex: Int = 1
                _stmt.bindText(_argIndex, logicalId)
                readChannelVariantEntity(_stmt)
            } finally {
                _stmt.close()
            }
        }
    }

    /**
     * Returns a single snapshot in the same order as variants.
     */
    override suspend fun variantsNow(logicalId: String): List<ChannelVariantEntity> {
        val _sql: String = "SELECT * FROM channel_variants WHERE logicalChannelId=? ORDER BY manualPriority DESC, id"
        return performSuspending(__db, true, false) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                var _argIndex: Int = 1
                _stmt.bindText(_argIndex, logicalId)
                readChannelVariantEntity(_stmt)
            } finally {
                _stmt.close()
            }
        }
    }

    /**
     * Returns every variant of the server in id order, whichever logical channel it belongs to.
     */
    override suspend fun variantsForServer(serverId: String): List<ChannelVariantEntity> {
        val _sql: String = "SELECT * FROM channel_variants WHERE serverId=? ORDER BY id"
        return performSuspending(__db, true, false) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                var _argIndex: Int = 1
                _stmt.bindText(_argIndex, serverId)
                readChannelVariantEntity(_stmt)
            } finally {
                _stmt.close()
            }
        }
    }

    /**
     * Looks up by id alone; returns null when no variant matches.
     */
    override suspend fun variantById(id: Long): ChannelVariantEntity? {
        val _sql: String = "SELECT * FROM channel_variants WHERE id=?"
        return performSuspending(__db, true, false) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                var _argIndex: Int = 1
                _stmt.bindLong(_argIndex, id)
                readChannelVariantEntity(_stmt).firstOrNull()
            } finally {
                _stmt.close()
            }
        }
    }

    /**
     * Moves one variant to another logical channel by rewriting only logicalChannelId. The bind
     * order is logicalId first and variantId second, matching the SET placeholder before the WHERE
     * placeholder. An unknown variantId changes no row.
     */
    override suspend fun moveVariant(variantId: Long, logicalId: String): Unit {
        val _sql: String = "UPDATE channel_variants SET logicalChannelId=? WHERE id=?"
        return performSuspending(__db, false, true) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                var _argIndex: Int = 1
                _stmt.bindText(_argIndex, logicalId)
                _argIndex++
                _stmt.bindLong(_argIndex, variantId)
                _stmt.step()
            } finally {
                _stmt.close()
            }
        }
    }

    /**
     * Deletes the listed variant ids, but only within serverId; the SQL is built the same way as
     * in deleteLogicalByIds.
     */
    override suspend fun deleteVariantsByIds(serverId: String, ids: List<Long>): Unit {
        val _stringBuilder: StringBuilder = StringBuilder()
        _stringBuilder.append("DELETE FROM channel_variants WHERE serverId=? AND id IN ")
        _stringBuilder.append("(")
        appendPlaceholders(_stringBuilder, ids.size)
        _stringBuilder.append(")")
        val _sql: String = _stringBuilder.toString()
        return performSuspending(__db, false, true) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                var _argIndex: Int = 1
                _stmt.bindText(_argIndex, serverId)
                _argIndex++
                for (_item in ids) {
                    // Variant ids are numeric, so they are bound with bindLong, unlike the text
                    // ids in deleteLogicalByIds.
                    _stmt.bindLong(_argIndex, _item)
                    _argIndex++
                }
                _stmt.step()
            } finally {
                _stmt.close()
            }
        }
    }

    /**
     * Removes all variants of the server.
     */
    override suspend fun deleteServerVariants(serverId: String): Unit {
        val _sql: String = "DELETE FROM channel_variants WHERE serverId=?"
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

    /**
     * Upserts one customization; id 0 becomes a new row through nullif. Whether a second row for
     * the same profile and channel replaces the first depends on the table's keys; customization
     * reads back at most one row.
     */
    override suspend fun upsertCustomization(item: ChannelCustomizationEntity): Unit = performSuspending(__db, false, true) { _connection ->
        __insertAdapterOfChannelCustomizationEntity.insert(_connection, item)
    }

    /**
     * Returns the customization for a profile and logical channel, or null if none exists. The
     * query has LIMIT 1 with no ORDER BY, so if several rows match, which one comes back is
     * unspecified.
     */
    override suspend fun customization(profileId: String, logicalId: String): ChannelCustomizationEntity? {
        val _sql: String = "SELECT * FROM channel_customizations WHERE profileId=? AND logicalChannelId=? LIMIT 1"
        return performSuspending(__db, true, false) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                var _argIndex: Int = 1
                _stmt.bindText(_argIndex, profileId)
                _argIndex++
                _stmt.bindText(_argIndex, logicalId)
                readChannelCustomizationEntity(_stmt).firstOrNull()
            } finally {
                _stmt.close()
            }
        }
    }

    /**
     * Emits all of a profile's channel customizations in unspecified order, re-running whenever
     * channel_customizations changes.
     */
    override fun customizations(profileId: String): Flow<List<ChannelCustomizationEntity>> {
        val _sql: String = "SELECT * FROM channel_customizations WHERE profileId=?"
        return createFlow(__db, false, arrayOf("channel_customizations")) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                var _argIndex: Int = 1
                _stmt.bindText(_argIndex, profileId)
                readChannelCustomizationEntity(_stmt)
            } finally {
                _stmt.close()
            }
        }
    }

    /**
     * Gives a single snapshot of the same rows as customizations.
     */
    override suspend fun customizationsNow(profileId: String): List<ChannelCustomizationEntity> {
        val _sql: String = "SELECT * FROM channel_customizations WHERE profileId=?"
        return performSuspending(__db, true, false) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                var _argIndex: Int = 1
                _stmt.bindText(_argIndex, profileId)
                readChannelCustomizationEntity(_stmt)
            } finally {
                _stmt.close()
            }
        }
    }

    /**
     * Removes every channel customization of the profile.
     */
    override suspend fun clearCustomizations(profileId: String): Unit {
        val _sql: String = "DELETE FROM channel_customizations WHERE profileId=?"
        return performSuspending(__db, false, true) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                var _argIndex: Int = 1
                _stmt.bindText(_argIndex, profileId)
                _stmt.step()
            } finally {
                _stmt.close()
            }
        }
    }

    /**
     * Deletes customizations whose logicalChannelId starts with prefix, across all profiles. LIKE
     * is case-insensitive for ASCII, and % or _ in prefix act as wildcards. For example, prefix
     * "s1:" removes "s1:abc" and also "S1:abc".
     */
    override suspend fun deleteChannelCustomizationsByPrefix(prefix: String): Unit {
        val _sql: String = "DELETE FROM channel_customizations WHERE logicalChannelId LIKE ? || '%'"
        return performSuspending(__db, false, true) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                var _argIndex: Int = 1
                _stmt.bindText(_argIndex, prefix)
                _stmt.step()
            } finally {
                _stmt.close()
            }
        }
    }

    /**
     * Upserts one category customization; id 0 inserts a new row.
     */
    override suspend fun upsertCategoryCustomization(item: CategoryCustomizationEntity): Unit = performSuspending(__db, false, true) { _connection ->
        __insertAdapterOfCategoryCustomizationEntity.insert(_connection, item)
    }

    /**
     * Emits the server's category customizations in sortOrder, refreshing on any change to
     * category_customizations.
     */
    override fun categoryCustomizations(serverId: String): Flow<List<CategoryCustomizationEntity>> {
        val _sql: String = "SELECT * FROM category_customizations WHERE serverId=? ORDER BY sortOrder"
        return createFlow(__db, false, arrayOf("category_customizations")) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                var _argIndex: Int = 1
                _stmt.bindText(_argIndex, serverId)
                readCategoryCustomizationEntity(_stmt)
            } finally {
                _stmt.close()
            }
        }
    }

    /**
     * Gives a single snapshot of the same query as categoryCustomizations.
     */
    override suspend fun categoryCustomizationsNow(serverId: String): List<CategoryCustomizationEntity> {
        val _sql: String = "SELECT * FROM category_customizations WHERE serverId=? ORDER BY sortOrder"
        return performSuspending(__db, true, false) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                var _argIndex: Int = 1
                _stmt.bindText(_argIndex, serverId)
                readCategoryCustomizationEntity(_stmt)
            } finally {
                _stmt.close()
            }
        }
    }

    /**
     * Removes every category customization of the server.
     */
    override suspend fun deleteServerCategoryCustomizations(serverId: String): Unit {
        val _sql: String = "DELETE FROM category_customizations WHERE serverId=?"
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

    /**
     * Upserts a custom category by its caller-supplied text id.
     */
    override suspend fun upsertCustomCategory(item: CustomCategoryEntity): Unit = performSuspending(__db, false, true) { _connection ->
        __insertAdapterOfCustomCategoryEntity.insert(_connection, item)
    }

    /**
     * Orders by sortOrder and then by name, so categories with the same sortOrder appear
     * alphabetically.
     */
    override fun customCategories(profileId: String): Flow<List<CustomCategoryEntity>> {
        val _sql: String = "SELECT * FROM custom_categories WHERE profileId=? ORDER BY sortOrder, name"
        return createFlow(__db, false, arrayOf("custom_categories")) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                var _argIndex: Int = 1
                _stmt.bindText(_argIndex, profileId)
                readCustomCategoryEntity(_stmt)
            } finally {
                _stmt.close()
            }
        }
    }

    /**
     * Gives a single snapshot in the same order as customCategories.
     */
    override suspend fun customCategoriesNow(profileId: String): List<CustomCategoryEntity> {
        val _sql: String = "SELECT * FROM custom_categories WHERE profileId=? ORDER BY sortOrder, name"
        return performSuspending(__db, true, false) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                var _argIndex: Int = 1
                _stmt.bindText(_argIndex, profileId)
                readCustomCategoryEntity(_stmt)
            } finally {
                _stmt.close()
            }
        }
    }

    /**
     * Deletes only the category row. Its memberships stay until clearMembershipsForCategory runs
     * for the same id.
     */
    override suspend fun deleteCustomCategory(id: String): Unit {
        val _sql: String = "DELETE FROM custom_categories WHERE id=?"
        return performSuspending(__db, false, true) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                var _argIndex: Int = 1
                _stmt.bindText(_argIndex, id)
                _stmt.step()
            } finally {
                _stmt.close()
            }
        }
    }

    /**
     * Removes all of a profile's custom categories. Call clearMemberships first: its subquery
     * finds categories through this table, and once these rows are gone it matches nothing.
     */
    override suspend fun clearCustomCategories(profileId: String): Unit {
        val _sql: String = "DELETE FROM custom_categories WHERE profileId=?"
        return performSuspending(__db, false, true) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                var _argIndex: Int = 1
                _stmt.bindText(_argIndex, profileId)
                _stmt.step()
            } finally {
                _stmt.close()
            }
        }
    }

    /**
     * Upserts one membership through the dedicated adapter inside a write transaction.
     */
    override suspend fun upsertMembership(item: CategoryMembershipEntity): Unit = performSuspending(__db, false, true) { _connection ->
        __insertAdapterOfCategoryMembershipEntity.insert(_connection, item)
    }

    /**
     * Returns the logical channel ids in a category, in membership sortOrder.
     */
    override suspend fun membershipIds(categoryId: String): List<String> {
        val _sql: String = "SELECT logicalChannelId FROM category_memberships WHERE categoryId=? ORDER BY sortOrder"
        return performSuspending(__db, true, false) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                var _argIndex: Int = 1
                _stmt.bindText(_argIndex, categoryId)
                val _result: MutableList<String> = mutableListOf()
                while (_stmt.step()) {
                    _result.add(_stmt.getText(0))
                }
                _result
            } finally {
                _stmt.close()
            }
        }
    }

    /**
     * Emits the same ids as membershipIds and re-queries on changes to category_memberships only;
     * renaming or deleting the category itself does not trigger a new emission.
     */
    override fun membershipIdsFlow(categoryId: String): Flow<List<String>> {
        val _sql: String = "SELECT logicalChannelId FROM category_memberships WHERE categoryId=? ORDER BY sortOrder"
        return createFlow(__db, false, arrayOf("category_memberships")) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                var _argIndex: Int = 1
                _stmt.bindText(_argIndex, categoryId)
                val _result: MutableList<String> = mutableListOf()
                while (_stmt.step()) {
                    _result.add(_stmt.getText(0))
                }
                _result
            } finally {
                _stmt.close()
            }
        }
    }

    /**
     * Removes all memberships of one category.
     */
    override suspend fun clearMembershipsForCategory(categoryId: String): Unit {
        val _sql: String = "DELETE FROM category_memberships WHERE categoryId=?"
        return performSuspending(__db, false, true) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                var _argIndex: Int = 1
                _stmt.bindText(_argIndex, categoryId)
                _stmt.step()
            } finally {
                _stmt.close()
            }
        }
    }

    /**
     * Deletes memberships whose category belongs to the profile, found through a subquery on
     * custom_categories. It must run before clearCustomCategories for the same profile; otherwise
     * the subquery is empty and the memberships remain.
     */
    override suspend fun clearMemberships(profileId: String): Unit {
        val _sql: String = "DELETE FROM category_memberships WHERE categoryId IN (SELECT id FROM custom_categories WHERE profileId=?)"
        return performSuspending(__db, false, true) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                var _argIndex: Int = 1
                _stmt.bindText(_argIndex, profileId)
                _stmt.step()
            } finally {
                _stmt.close()
            }
        }
    }

    /**
     * Deletes memberships whose logicalChannelId starts with prefix, in any category of any
     * profile; the same LIKE rules as deleteChannelCustomizationsByPrefix apply.
     */
    override suspend fun deleteMembershipsByLogicalPrefix(prefix: String): Unit {
        val _sql: String = "DELETE FROM category_memberships WHERE logicalChannelId LIKE ? || '%'"
        return performSuspending(__db, false, true) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                var _argIndex: Int = 1
                _stmt.bindText(_argIndex, prefix)
                _stmt.step()
            } finally {
                _stmt.close()
            }
        }
    }

    /**
     * Upserts My TV channels in one transaction; a repeated id replaces the earlier row.
     */
    override suspend fun upsertMyTvChannels(items: List<MyTvChannelEntity>): Unit = performSuspending(__db, false, true) { _connection ->
        __insertAdapterOfMyTvChannelEntity.insert(_connection, items)
    }

    /**
     * Upserts My TV sources in one transaction.
     */
    override suspend fun upsertMyTvSources(items: List<MyTvSourceEntity>): Unit = performSuspending(__db, false, true) { _connection ->
        __insertAdapterOfMyTvSourceEntity.insert(_connection, items)
    }

    /**
     * Emits a profile's lineup for one server in sortOrder. It observes only my_tv_channels, so
     * changes to sources do not cause a new emission.
     */
    override fun myTvChannels(profileId: String, serverId: String): Flow<List<MyTvChannelEntity>> {
        val _sql: String = "SELECT * FROM my_tv_channels WHERE profileId=? AND serverId=? ORDER BY sortOrder"
        return createFlow(__db, false, arrayOf("my_tv_channels")) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                var _argIndex: Int = 1
                _stmt.bindText(_argIndex, profileId)
                _argIndex++
                _stmt.bindText(_argIndex, serverId)
                readMyTvChannelEntity(_stmt)
            } finally {
                _stmt.close()
            }
        }
    }

    /**
     * Gives a single snapshot of the same lineup.
     */
    override suspend fun myTvChannelsNow(profileId: String, serverId: String): List<MyTvChannelEntity> {
        val _sql: String = "SELECT * FROM my_tv_channels WHERE profileId=? AND serverId=? ORDER BY sortOrder"
        return performSuspending(__db, true, false) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                var _argIndex: Int = 1
                _stmt.bindText(_argIndex, profileId)
                _argIndex++
                _stmt.bindText(_argIndex, serverId)
                readMyTvChannelEntity(_stmt)
            } finally {
                _stmt.close()
            }
        }
    }

    /**
     * Looks up by id alone; returns null if it is absent.
     */
    override suspend fun myTvChannelById(id: String): MyTvChannelEntity? {
        val _sql: String = "SELECT * FROM my_tv_channels WHERE id=?"
        return performSuspending(__db, true, false) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                var _argIndex: Int = 1
                _stmt.bindText(_argIndex, id)
                readMyTvChannelEntity(_stmt).firstOrNull()
            } finally {
                _stmt.close()
            }
        }
    }

    /**
     * Returns each logical channel id used by any of the profile's My TV channels on this server,
     * listed once because of DISTINCT. Both joined tables are observed, so adding a source or a
     * channel re-emits.
     */
    override fun myTvSourceLogicalIdsFlow(profileId: String, serverId: String): Flow<List<String>> {
        val _sql: String = "SELECT DISTINCT s.logicalChannelId FROM my_tv_sources s JOIN my_tv_channels c ON c.id=s.virtualChannelId WHERE c.profileId=? AND c.serverId=?"
        return createFlow(__db, false, arrayOf("my_tv_sources", "my_tv_channels")) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                var _argIndex: Int = 1
                _stmt.bindText(_argIndex, profileId)
                _argIndex++
                _stmt.bindText(_argIndex, serverId)
                val _result: MutableList<String> = mutableListOf()
                while (_stmt.step()) {
                    _result.add(_stmt.getText(0))
                }
                _result
            } finally {
                _stmt.close()
            }
        }
    }

    /**
     * Lists every variant of every logical channel linked to the virtual channel. Rows are sorted
     * by source priority first, then variant manualPriority, then id. For example, with source A
     * at priority 2 and source B at priority 1, all of A's variants come before B's. The join
     * yields one row per source and variant pair, so a logical channel linked twice would list its
     * variants twice.
     */
    override fun myTvVariants(virtualId: String): Flow<List<ChannelVariantEntity>> {
        val _sql: String = "SELECT v.* FROM channel_variants v JOIN my_tv_sources s ON s.logicalChannelId=v.logicalChannelId WHERE s.virtualChannelId=? ORDER BY s.sourcePriority DESC, v.manualPriority DESC, v.id"
        // Both tables are observed, so the flow refreshes when a variant's health fields change or
        // when sources are relinked.
        return createFlow(__db, false, arrayOf("channel_variants", "my_tv_sources")) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                var _argIndex: Int = 1
                _stmt.bindText(_argIndex, virtualId)
                readChannelVariantEntity(_stmt)
            } finally {
                _stmt.close()
            }
        }
    }

    /**
     * Gives a single snapshot in the same order as myTvVariants.
     */
    override suspend fun myTvVariantsNow(virtualId: String): List<ChannelVariantEntity> {
        val _sql: String = "SELECT v.* FROM channel_variants v JOIN my_tv_sources s ON s.logicalChannelId=v.logicalChannelId WHERE s.virtualChannelId=? ORDER BY s.sourcePriority DESC, v.manualPriority DESC, v.id"
        return performSuspending(__db, true, false) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                var _argIndex: Int = 1
                _stmt.bindText(_argIndex, virtualId)
                readChannelVariantEntity(_stmt)
            } finally {
                _stmt.close()
            }
        }
    }

    /**
     * Removes the profile's lineup for one server. Run clearMyTvSources first, since that method
     * finds its rows through these channel ids.
     */
    override suspend fun clearMyTvChannels(profileId: String, serverId: String): Unit {
        val _sql: String = "DELETE FROM my_tv_channels WHERE profileId=? AND serverId=?"
        return performSuspending(__db, false, true) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                var _argIndex: Int = 1
                _stmt.bindText(_argIndex, profileId)
                _argIndex++
                _stmt.bindText(_argIndex, serverId)
                _stmt.step()
            } finally {
                _stmt.close()
            }
        }
    }

    /**
     * Deletes sources whose virtual channel belongs to the profile and server, found through a
     * subquery on my_tv_channels. If the channels were cleared first, this subquery finds nothing.
     */
    override suspend fun clearMyTvSources(profileId: String, serverId: String): Unit {
        val _sql: String = "DELETE FROM my_tv_sources WHERE virtualChannelId IN (SELECT id FROM my_tv_channels WHERE profileId=? AND serverId=?)"
        return performSuspending(__db, false, true) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                var _argIndex: Int = 1
                _stmt.bindText(_argIndex, profileId)
                _argIndex++
                _stmt.bindText(_argIndex, serverId)
                _stmt.step()
            } finally {
                _stmt.close()
            }
        }
    }

    /**
     * Removes My TV channels of the server for all profiles. deleteMyTvSourcesForServer must run
     * before it, for the same subquery reason.
     */
    override suspend fun deleteMyTvChannelsForServer(serverId: String): Unit {
        val _sql: String = "DELETE FROM my_tv_channels WHERE serverId=?"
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

    /**
     * Deletes every source that points at a My TV channel of this server, for any profile.
     */
    override suspend fun deleteMyTvSourcesForServer(serverId: String): Unit {
        val _sql: String = "DELETE FROM my_tv_sources WHERE virtualChannelId IN (SELECT id FROM my_tv_channels WHERE serverId=?)"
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

    /**
     * Resolves each column index by name once before stepping; getColumnIndexOrThrow throws if a
     * column is missing from the result. Each step adds one entity, and an empty result gives an
     * empty list.
     */
    private fun readCanonicalChannelEntity(_stmt: SQLiteStatement): List<CanonicalChannelEntity> {
        val _cId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _cServerId: Int = getColumnIndexOrThrow(_stmt, "serverId")
        val _cCanonicalKey: Int = getColumnIndexOrThrow(_stmt, "canonicalKey")
        val _cDisplayName: Int = getColumnIndexOrThrow(_stmt, "displayName")
        val _cLogoUrl: Int = getColumnIndexOrThrow(_stmt, "logoUrl")
        val _cOriginalCategoryId: Int = getColumnIndexOrThrow(_stmt, "originalCategoryId")
        val _cMappingSource: Int = getColumnIndexOrThrow(_stmt, "mappingSource")
        val _cConfidence: Int = getColumnIndexOrThrow(_stmt, "confidence")
        val _cSortOrder: Int = getColumnIndexOrThrow(_stmt, "sortOrder")
        val _cChannelNumber: Int = getColumnIndexOrThrow(_stmt, "channelNumber")
        val _cCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _cUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _result: MutableList<CanonicalChannelEntity> = mutableListOf()
        while (_stmt.step()) {
            // Arguments are positional and must follow the entity constructor's parameter order;
            // nullable columns are checked with isNull before reading.
            _result.add(
                CanonicalChannelEntity(
                    _stmt.getText(_cId),
                    _stmt.getText(_cServerId),
                    _stmt.getText(_cCanonicalKey),
                    _stmt.getText(_cDisplayName),
                    if (_stmt.isNull(_cLogoUrl)) null else _stmt.getText(_cLogoUrl),
                    if (_stmt.isNull(_cOriginalCategoryId)) null else _stmt.getText(_cOriginalCategoryId),
                    _stmt.getText(_cMappingSource),
                    _stmt.getLong(_cConfidence).toInt(),
                    _stmt.getLong(_cSortOrder).toInt(),
                    if (_stmt.isNull(_cChannelNumber)) null else _stmt.getLong(_cChannelNumber).toInt(),
                    _stmt.getLong(_cCreatedAt),
                    _stmt.getLong(_cUpdatedAt),
                ),
            )
        }
        return _result
    }

    /**
     * Builds category customization rows; hidden is read as true when the stored value is nonzero.
     */
    private fun readCategoryCustomizationEntity(_stmt: SQLiteStatement): List<CategoryCustomizationEntity> {
        val _cId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _cServerId: Int = getColumnIndexOrThrow(_stmt, "serverId")
        val _cCategoryId: Int = getColumnIndexOrThrow(_stmt, "categoryId")
        val _cCustomName: Int = getColumnIndexOrThrow(_stmt, "customName")
        val _cHidden: Int = getColumnIndexOrThrow(_stmt, "hidden")
        val _cSortOrder: Int = getColumnIndexOrThrow(_stmt, "sortOrder")
        val _result: MutableList<CategoryCustomizationEntity> = mutableListOf()
        while (_stmt.step()) {
            _result.add(
                CategoryCustomizationEntity(
                    _stmt.getLong(_cId),
                    _stmt.getText(_cServerId),
                    _stmt.getText(_cCategoryId),
                    if (_stmt.isNull(_cCustomName)) null else _stmt.getText(_cCustomName),
                    _stmt.getLong(_cHidden) != 0L,
                    _stmt.getLong(_cSortOrder).toInt(),
                ),
            )
        }
        return _result
    }

    /**
     * Builds channel customizations, returning null for each override column that is NULL, so an
     * absent override can be told apart from a set one.
     */
    private fun readChannelCustomizationEntity(_stmt: SQLiteStatement): List<ChannelCustomizationEntity> {
        val _cId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _cProfileId: Int = getColumnIndexOrThrow(_stmt, "profileId")
        val _cLogicalChannelId: Int = getColumnIndexOrThrow(_stmt, "logicalChannelId")
        val _cCustomName: Int = getColumnIndexOrThrow(_stmt, "customName")
        val _cCustomLogoUrl: Int = getColumnIndexOrThrow(_stmt, "customLogoUrl")
        val _cHidden: Int = getColumnIndexOrThrow(_stmt, "hidden")
        val _cRegionOverride: Int = getColumnIndexOrThrow(_stmt, "regionOverride")
        val _cQualityOverride: Int = getColumnIndexOrThrow(_stmt, "qualityOverride")
        val _cCodecOverride: Int = getColumnIndexOrThrow(_stmt, "codecOverride")
        val _cPreferredVariantId: Int = getColumnIndexOrThrow(_stmt, "preferredVariantId")
        val _cEpgChannelIdOverride: Int = getColumnIndexOrThrow(_stmt, "epgChannelIdOverride")
        val _cCustomNumber: Int = getColumnIndexOrThrow(_stmt, "customNumber")
        val _result: MutableList<ChannelCustomizationEntity> = mutableListOf()
        while (_stmt.step()) {
            _result.add(
                ChannelCustomizationEntity(
                    _stmt.getLong(_cId),
                    _stmt.getText(_cProfileId),
                    _stmt.getText(_cLogicalChannelId),
                    if (_stmt.isNull(_cCustomName)) null else _stmt.getText(_cCustomName),
                    if (_stmt.isNull(_cCustomLogoUrl)) null else _stmt.getText(_cCustomLogoUrl),
                    _stmt.getLong(_cHidden) != 0L,
                    if (_stmt.isNull(_cRegionOverride)) null else _stmt.getText(_cRegionOverride),
                    if (_stmt.isNull(_cQualityOverride)) null else _stmt.getText(_cQualityOverride),
                    if (_stmt.isNull(_cCodecOverride)) null else _stmt.getText(_cCodecOverride),
                    if (_stmt.isNull(_cPreferredVariantId)) null else _stmt.getLong(_cPreferredVariantId),
                    if (_stmt.isNull(_cEpgChannelIdOverride)) null else _stmt.getText(_cEpgChannelIdOverride),
                    if (_stmt.isNull(_cCustomNumber)) null else _stmt.getLong(_cCustomNumber).toInt(),
                ),
            )
        }
        return _result
    }

    /**
     * Builds mapping rows; ignored is read as true when nonzero and confidence is narrowed to Int.
     */
    private fun readChannelMappingEntity(_stmt: SQLiteStatement): List<ChannelMappingEntity> {
        val _cId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _cServerId: Int = getColumnIndexOrThrow(_stmt, "serverId")
        val _cRawStableIdentity: Int = getColumnIndexOrThrow(_stmt, "rawStableIdentity")
        val _cCanonicalKey: Int = getColumnIndexOrThrow(_stmt, "canonicalKey")
        val _cSource: Int = getColumnIndexOrThrow(_stmt, "source")
        val _cConfidence: Int = getColumnIndexOrThrow(_stmt, "confidence")
        val _cIgnored: Int = getColumnIndexOrThrow(_stmt, "ignored")
        val _cCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _result: MutableList<ChannelMappingEntity> = mutableListOf()
        while (_stmt.step()) {
            _result.add(
                ChannelMappingEntity(
                    _stmt.getLong(_cId),
                    _stmt.getText(_cServerId),
                    _stmt.getText(_cRawStableIdentity),
                    _stmt.getText(_cCanonicalKey),
                    _stmt.getText(_cSource),
                    _stmt.getLong(_cConfidence).toInt(),
                    _stmt.getLong(_cIgnored) != 0L,
                    _stmt.getLong(_cCreatedAt),
                ),
            )
        }
        return _result
    }

    /**
     * Serves plain SELECT * queries and the v.* joins in myTvVariants alike, because columns are
     * found by name rather than by position.
     */
    private fun readChannelVariantEntity(_stmt: SQLiteStatement): List<ChannelVariantEntity> {
        val _cId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _cServerId: Int = getColumnIndexOrThrow(_stmt, "serverId")
        val _cLogicalChannelId: Int = getColumnIndexOrThrow(_stmt, "logicalChannelId")
        val _cRawChannelId: Int = getColumnIndexOrThrow(_stmt, "rawChannelId")
        val _cStreamId: Int = getColumnIndexOrThrow(_stmt, "streamId")
        val _cSourceName: Int = getColumnIndexOrThrow(_stmt, "sourceName")
        val _cRegion: Int = getColumnIndexOrThrow(_stmt, "region")
        val _cResolutionClass: Int = getColumnIndexOrThrow(_stmt, "resolutionClass")
        val _cCodec: Int = getColumnIndexOrThrow(_stmt, "codec")
        val _cFps: Int = getColumnIndexOrThrow(_stmt, "fps")
        val _cIsBackup: Int = getColumnIndexOrThrow(_stmt, "isBackup")
        val _cIsEnabled: Int = getColumnIndexOrThrow(_stmt, "isEnabled")
        val _cIsPrimary: Int = getColumnIndexOrThrow(_stmt, "isPrimary")
        val _cManualPriority: Int = getColumnIndexOrThrow(_stmt, "manualPriority")
        val _cContainerExtension: Int = getColumnIndexOrThrow(_stmt, "containerExtension")
        val _cObservedWidth: Int = getColumnIndexOrThrow(_stmt, "observedWidth")
        val _cObservedHeight: Int = getColumnIndexOrThrow(_stmt, "observedHeight")
        val _cObservedCodec: Int = getColumnIndexOrThrow(_stmt, "observedCodec")
        val _cObservedFps: Int = getColumnIndexOrThrow(_stmt, "observedFps")
        val _cObservedBitrate: Int = getColumnIndexOrThrow(_stmt, "observedBitrate")
        val _cHealthScore: Int = getColumnIndexOrThrow(_stmt, "healthScore")
        val _cFailureCount: Int = getColumnIndexOrThrow(_stmt, "failureCount")
        val _cLastFailureAt: Int = getColumnIndexOrThrow(_stmt, "lastFailureAt")
        val _cLastSuccessAt: Int = getColumnIndexOrThrow(_stmt, "lastSuccessAt")
        val _result: MutableList<ChannelVariantEntity> = mutableListOf()
        while (_stmt.step()) {
            _result.add(
                ChannelVariantEntity(
                    _stmt.getLong(_cId),
                    _stmt.getText(_cServerId),
                    _stmt.getText(_cLogicalChannelId),
                    _stmt.getLong(_cRawChannelId),
                    _stmt.getLong(_cStreamId).toInt(),
                    _stmt.getText(_cSourceName),
                    if (_stmt.isNull(_cRegion)) null else _stmt.getText(_cRegion),
                    _stmt.getText(_cResolutionClass),
                    _stmt.getText(_cCodec),
                    if (_stmt.isNull(_cFps)) null else _stmt.getLong(_cFps).toInt(),
                    _stmt.getLong(_cIsBackup) != 0L,
                    _stmt.getLong(_cIsEnabled) != 0L,
                    _stmt.getLong(_cIsPrimary) != 0L,
                    _stmt.getLong(_cManualPriority).toInt(),
                    if (_stmt.isNull(_cContainerExtension)) null else _stmt.getText(_cContainerExtension),
                    if (_stmt.isNull(_cObservedWidth)) null else _stmt.getLong(_cObservedWidth).toInt(),
                    if (_stmt.isNull(_cObservedHeight)) null else _stmt.getLong(_cObservedHeight).toInt(),
                    if (_stmt.isNull(_cObservedCodec)) null else _stmt.getText(_cObservedCodec),
                    if (_stmt.isNull(_cObservedFps)) null else _stmt.getDouble(_cObservedFps).toFloat(),
                    if (_stmt.isNull(_cObservedBitrate)) null else _stmt.getLong(_cObservedBitrate),
                    _stmt.getLong(_cHealthScore).toInt(),
                    _stmt.getLong(_cFailureCount).toInt(),
                    if (_stmt.isNull(_cLastFailureAt)) null else _stmt.getLong(_cLastFailureAt),
                    if (_stmt.isNull(_cLastSuccessAt)) null else _stmt.getLong(_cLastSuccessAt),
                ),
            )
        }
        return _result
    }

    /**
     * Builds custom categories; sortOrder is narrowed to Int and hidden is decoded from 0 or 1.
     */
    private fun readCustomCategoryEntity(_stmt: SQLiteStatement): List<CustomCategoryEntity> {
        val _cId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _cProfileId: Int = getColumnIndexOrThrow(_stmt, "profileId")
        val _cName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _cSortOrder: Int = getColumnIndexOrThrow(_stmt, "sortOrder")
        val _cHidden: Int = getColumnIndexOrThrow(_stmt, "hidden")
        val _result: MutableList<CustomCategoryEntity> = mutableListOf()
        while (_stmt.step()) {
            _result.add(
                CustomCategoryEntity(
                    _stmt.getText(_cId),
                    _stmt.getText(_cProfileId),
                    _stmt.getText(_cName),
                    _stmt.getLong(_cSortOrder).toInt(),
                    _stmt.getLong(_cHidden) != 0L,
                ),
            )
        }
        return _result
    }

    /**
     * Builds My TV channel rows; channelNumber, canonicalKey and logoUrl may be null.
     */
    private fun readMyTvChannelEntity(_stmt: SQLiteStatement): List<MyTvChannelEntity> {
        val _cId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _cProfileId: Int = getColumnIndexOrThrow(_stmt, "profileId")
        val _cServerId: Int = getColumnIndexOrThrow(_stmt, "serverId")
        val _cLineupIndex: Int = getColumnIndexOrThrow(_stmt, "lineupIndex")
        val _cChannelNumber: Int = getColumnIndexOrThrow(_stmt, "channelNumber")
        val _cCanonicalKey: Int = getColumnIndexOrThrow(_stmt, "canonicalKey")
        val _cDisplayName: Int = getColumnIndexOrThrow(_stmt, "displayName")
        val _cLogoUrl: Int = getColumnIndexOrThrow(_stmt, "logoUrl")
        val _cSortOrder: Int = getColumnIndexOrThrow(_stmt, "sortOrder")
        val _cCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _cUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _result: MutableList<MyTvChannelEntity> = mutableListOf()
        while (_stmt.step()) {
            _result.add(
                MyTvChannelEntity(
                    _stmt.getText(_cId),
                    _stmt.getText(_cProfileId),
                    _stmt.getText(_cServerId),
                    _stmt.getLong(_cLineupIndex).toInt(),
                    if (_stmt.isNull(_cChannelNumber)) null else _stmt.getLong(_cChannelNumber).toInt(),
                    if (_stmt.isNull(_cCanonicalKey)) null else _stmt.getText(_cCanonicalKey),
                    _stmt.getText(_cDisplayName),
                    if (_stmt.isNull(_cLogoUrl)) null else _stmt.getText(_cLogoUrl),
                    _stmt.getLong(_cSortOrder).toInt(),
                    _stmt.getLong(_cCreatedAt),
                    _stmt.getLong(_cUpdatedAt),
                ),
            )
        }
        return _result
    }

    /**
     * Builds raw category rows; only parentId may be null.
     */
    private fun readRawLiveCategoryEntity(_stmt: SQLiteStatement): List<RawLiveCategoryEntity> {
        val _cServerId: Int = getColumnIndexOrThrow(_stmt, "serverId")
        val _cCategoryId: Int = getColumnIndexOrThrow(_stmt, "categoryId")
        val _cName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _cParentId: Int = getColumnIndexOrThrow(_stmt, "parentId")
        val _result: MutableList<RawLiveCategoryEntity> = mutableListOf()
        while (_stmt.step()) {
            _result.add(
                RawLiveCategoryEntity(
                    _stmt.getText(_cServerId),
                    _stmt.getText(_cCategoryId),
                    _stmt.getText(_cName),
                    if (_stmt.isNull(_cParentId)) null else _stmt.getText(_cParentId),
                ),
            )
        }
        return _result
    }

    /**
     * Builds raw channel rows, returning removed rows too; filtering on isRemoved happens in the
     * SQL of callers such as rawNow.
     */
    private fun readRawLiveChannelEntity(_stmt: SQLiteStatement): List<RawLiveChannelEntity> {
        val _cId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _cServerId: Int = getColumnIndexOrThrow(_stmt, "serverId")
        val _cStreamId: Int = getColumnIndexOrThrow(_stmt, "streamId")
        val _cName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _cStreamIcon: Int = getColumnIndexOrThrow(_stmt, "streamIcon")
        val _cEpgChannelId: Int = getColumnIndexOrThrow(_stmt, "epgChannelId")
        val _cCategoryId: Int = getColumnIndexOrThrow(_stmt, "categoryId")
        val _cAdded: Int = getColumnIndexOrThrow(_stmt, "added")
        val _cTvArchive: Int = getColumnIndexOrThrow(_stmt, "tvArchive")
        val _cDirectSource: Int = getColumnIndexOrThrow(_stmt, "directSource")
        val _cContainerExtension: Int = getColumnIndexOrThrow(_stmt, "containerExtension")
        val _cStableIdentity: Int = getColumnIndexOrThrow(_stmt, "stableIdentity")
        val _cLastSeenAt: Int = getColumnIndexOrThrow(_stmt, "lastSeenAt")
        val _cIsRemoved: Int = getColumnIndexOrThrow(_stmt, "isRemoved")
        val _result: MutableList<RawLiveChannelEntity> = mutableListOf()
        while (_stmt.step()) {
            _result.add(
                RawLiveChannelEntity(
                    _stmt.getLong(_cId),
                    _stmt.getText(_cServerId),
                    _stmt.getLong(_cStreamId).toInt(),
                    _stmt.getText(_cName),
                    if (_stmt.isNull(_cStreamIcon)) null else _stmt.getText(_cStreamIcon),
                    if (_stmt.isNull(_cEpgChannelId)) null else _stmt.getText(_cEpgChannelId),
                    if (_stmt.isNull(_cCategoryId)) null else _stmt.getText(_cCategoryId),
                    if (_stmt.isNull(_cAdded)) null else _stmt.getLong(_cAdded),
                    _stmt.getLong(_cTvArchive) != 0L,
                    if (_stmt.isNull(_cDirectSource)) null else _stmt.getText(_cDirectSource),
                    if (_stmt.isNull(_cContainerExtension)) null else _stmt.getText(_cContainerExtension),
                    _stmt.getText(_cStableIdentity),
                    _stmt.getLong(_cLastSeenAt),
                    _stmt.getLong(_cIsRemoved) != 0L,
                ),
            )
        }
        return _result
    }

    /**
     * Reports the type converters this DAO needs. None are needed, since every column maps
     * directly to text, integer or real values.
     */
    companion object {
        fun getRequiredConverters(): List<KClass<*>> = emptyList()
    }
}

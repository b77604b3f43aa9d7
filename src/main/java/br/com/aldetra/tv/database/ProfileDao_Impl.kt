/*
 * Stores and reads viewer profiles and per-profile content blocks in the user_profiles and
 * content_blocks tables through the given RoomDatabase. Reads come in two forms. Flow queries
 * built with createFlow run again whenever their listed table changes. One-shot suspending queries
 * run read-only through performSuspending. Writes run through performSuspending in a transaction,
 * either through the two insert-or-replace adapters or through prepared UPDATE and DELETE
 * statements. Every prepared statement is closed in a finally block, and one private reader builds
 * all profile rows.
 */
package br.com.aldetra.tv.database

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass
import kotlinx.coroutines.flow.Flow

/**
 * Holds only the database handle and two insert adapters, built once and reused for every write.
 */
@Suppress("UNCHECKED_CAST")
class ProfileDao_Impl(
    private val __db: RoomDatabase,
) : ProfileDao {
    /**
     * Uses INSERT OR REPLACE, so a block row that clashes with an existing row on a unique key
     * replaces it instead of throwing. Bind positions 1 to 3 follow the column list order.
     */
    private val __insertAdapterOfContentBlockEntity: EntityInsertAdapter<ContentBlockEntity> = object : EntityInsertAdapter<ContentBlockEntity>() {
        override fun createQuery(): String = "INSERT OR REPLACE INTO `content_blocks` (`profileId`,`type`,`itemId`) VALUES (?,?,?)"

        override fun bind(statement: SQLiteStatement, entity: ContentBlockEntity) {
            statement.bindText(1, entity.profileId)
            statement.bindText(2, entity.type)
            statement.bindText(3, entity.itemId)
        }
    }

    /**
     * Stores both Boolean flags as the integers 1 or 0. readUserProfileEntity reads any nonzero
     * value back as true.
     */
    private val __insertAdapterOfUserProfileEntity: EntityInsertAdapter<UserProfileEntity> = object : EntityInsertAdapter<UserProfileEntity>() {
        override fun createQuery(): String = "INSERT OR REPLACE INTO `user_profiles` (`id`,`name`,`isActive`,`isKids`,`createdAt`) VALUES (?,?,?,?,?)"

        override fun bind(statement: SQLiteStatement, entity: UserProfileEntity) {
            statement.bindText(1, entity.id)
            statement.bindText(2, entity.name)
            statement.bindLong(3, if (entity.isActive) 1L else 0L)
            statement.bindLong(4, if (entity.isKids) 1L else 0L)
            statement.bindLong(5, entity.createdAt)
        }
    }

    /**
     * Emits all profiles, oldest first, and queries again on any write to user_profiles. Ties on
     * createdAt sort by name ignoring ASCII case, so "bob" comes before "Carl".
     */
    override fun profiles(): Flow<List<UserProfileEntity>> {
        val _sql: String = "SELECT * FROM user_profiles ORDER BY createdAt ASC, name COLLATE NOCASE ASC"
        return createFlow(__db, false, arrayOf("user_profiles")) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                readUserProfileEntity(_stmt)
            } finally {
                _stmt.close()
            }
        }
    }

    /**
     * Emits the active profile, or null when no row has isActive = 1. The query has no ORDER BY,
     * so if several rows were active, the SQL does not fix which one is returned.
     */
    override fun observeActive(): Flow<UserProfileEntity?> {
        val _sql: String = "SELECT * FROM user_profiles WHERE isActive = 1 LIMIT 1"
        return createFlow(__db, false, arrayOf("user_profiles")) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                readUserProfileEntity(_stmt).firstOrNull()
            } finally {
                _stmt.close()
            }
        }
    }

    /**
     * One-shot form of observeActive, run read-only outside a transaction.
     */
    override suspend fun active(): UserProfileEntity? {
        val _sql: String = "SELECT * FROM user_profiles WHERE isActive = 1 LIMIT 1"
        return performSuspending(__db, true, false) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                readUserProfileEntity(_stmt).firstOrNull()
            } finally {
                _stmt.close()
            }
        }
    }

    override suspend fun profilesNow(): List<UserProfileEntity> {
        val _sql: String = "SELECT * FROM user_profiles ORDER BY createdAt ASC, name COLLATE NOCASE ASC"
        return performSuspending(__db, true, false) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                readUserProfileEntity(_stmt)
            } finally {
                _stmt.close()
            }
        }
    }

    /**
     * Inserts or replaces one profile. isActive is written exactly as given, so this does not
     * deactivate any other profile.
     */
    override suspend fun upsert(item: UserProfileEntity): Unit = performSuspending(__db, false, true) { _connection ->
        __insertAdapterOfUserProfileEntity.insert(_connection, item)
    }

    /**
     * One statement rewrites every row: rows whose id equals the argument get 1 and all others get
     * 0. With a active and b inactive, activate("b") leaves a = 0 and b = 1. An id that matches no
     * row leaves every profile inactive.
     */
    override suspend fun activate(id: String): Unit {
        val _sql: String = "UPDATE user_profiles SET isActive = CASE WHEN id = ? THEN 1 ELSE 0 END"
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
     * COUNT(*) always produces one row, so the 0 fallback only applies if step() finds none. The
     * Long count is narrowed to Int.
     */
    override suspend fun count(): Int {
        val _sql: String = "SELECT COUNT(*) FROM user_profiles"
        return performSuspending(__db, true, false) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                if (_stmt.step()) _stmt.getLong(0).toInt() else 0
            } finally {
                _stmt.close()
            }
        }
    }

    /**
     * Streams the blocked item ids for one profile and type, and queries again whenever
     * content_blocks changes. An empty list means nothing of that type is blocked. The order is
     * not fixed because there is no ORDER BY.
     */
    override fun blockedItemIds(profileId: String, type: String): Flow<List<String>> {
        val _sql: String = "SELECT itemId FROM content_blocks WHERE profileId = ? AND type = ?"
        return createFlow(__db, false, arrayOf("content_blocks")) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                var _argIndex: Int = 1
                _stmt.bindText(_argIndex, profileId)
                _argIndex++
                _stmt.bindText(_argIndex, type)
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
     * EXISTS yields 1 or 0, so this is true only when one row matches profileId, type and itemId
     * exactly.
     */
    override suspend fun isBlocked(profileId: String, type: String, itemId: String): Boolean {
        val _sql: String = "SELECT EXISTS(SELECT 1 FROM content_blocks WHERE profileId = ? AND type = ? AND itemId = ?)"
        return performSuspending(__db, true, false) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                var _argIndex: Int = 1
                _stmt.bindText(_argIndex, profileId)
                _argIndex++
                _stmt.bindText(_argIndex, type)
                _argIndex++
                _stmt.bindText(_argIndex, itemId)
                if (_stmt.step()) _stmt.getLong(0) != 0L else false
            } finally {
                _stmt.close()
            }
        }
    }

    override suspend fun block(item: ContentBlockEntity): Unit = performSuspending(__db, false, true) { _connection ->
        __insertAdapterOfContentBlockEntity.insert(_connection, item)
    }

    /**
     * Deletes only the block matching all three values. A block that does not exist is a no-op,
     * not an error.
     */
    override suspend fun unblock(profileId: String, type: String, itemId: String): Unit {
        val _sql: String = "DELETE FROM content_blocks WHERE profileId = ? AND type = ? AND itemId = ?"
        return performSuspending(__db, false, true) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                var _argIndex: Int = 1
                _stmt.bindText(_argIndex, profileId)
                _argIndex++
                _stmt.bindText(_argIndex, type)
                _argIndex++
                _stmt.bindText(_argIndex, itemId)
                _stmt.step()
            } finally {
                _stmt.close()
            }
        }
    }

    /**
     * Deletes blocks whose profileId starts with prefix. Because this is LIKE, ASCII case is
     * ignored and any % or _ in prefix also acts as a wildcard. For example, "p1" removes the
     * blocks of both "p1" and "p10".
     */
    override suspend fun deleteBlocksByPrefix(prefix: String): Unit {
        val _sql: String = "DELETE FROM content_blocks WHERE profileId LIKE ? || '%'"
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
     * Looks up column positions by name once, and throws before reading if a column is missing. It
     * then steps the statement to its end, so a statement can only be decoded once.
     */
    private fun readUserProfileEntity(_stmt: SQLiteStatement): List<UserProfileEntity> {
        val _cId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _cName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _cIsActive: Int = getColumnIndexOrThrow(_stmt, "isActive")
        val _cIsKids: Int = getColumnIndexOrThrow(_stmt, "isKids")
        val _cCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _result: MutableList<UserProfileEntity> = mutableListOf()
        while (_stmt.step()) {
            _result.add(
                UserProfileEntity(
                    _stmt.getText(_cId),
                    _stmt.getText(_cName),
                    _stmt.getLong(_cIsActive) != 0L,
                    _stmt.getLong(_cIsKids) != 0L,
                    _stmt.getLong(_cCreatedAt),
                ),
            )
        }
        return _result
    }

    /**
     * This DAO declares no type converters.
     */
    companion object {
        fun getRequiredConverters(): List<KClass<*>> = emptyList()
    }
}

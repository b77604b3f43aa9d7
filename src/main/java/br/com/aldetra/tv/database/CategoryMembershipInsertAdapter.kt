/*
 * Binds a CategoryMembershipEntity's category id, logical channel id and sort order into a Room
 * insert that replaces any row it conflicts with.
 */
package br.com.aldetra.tv.database

import androidx.room.EntityInsertAdapter
import androidx.sqlite.SQLiteStatement

class CategoryMembershipInsertAdapter internal constructor() : EntityInsertAdapter<CategoryMembershipEntity>() {
    override fun createQuery(): String = "INSERT OR REPLACE INTO `category_memberships` (`categoryId`,`logicalChannelId`,`sortOrder`) VALUES (?,?,?)"

    override fun bind(statement: SQLiteStatement, entity: CategoryMembershipEntity) {
        // Bind indices start at 1 and must match the column order in createQuery.
        statement.bindText(1, entity.categoryId)
        statement.bindText(2, entity.logicalChannelId)
        statement.bindLong(3, entity.sortOrder.toLong())
    }
}

/*
 * Binds a SeriesCategoryEntity into an INSERT OR REPLACE on series_categories. A row that clashes
 * with a stored row on a unique key replaces it instead of failing.
 */
package br.com.aldetra.tv.database

import androidx.room.EntityInsertAdapter
import androidx.sqlite.SQLiteStatement

public class SeriesCategoryInsertAdapter internal constructor() : EntityInsertAdapter<SeriesCategoryEntity>() {
  protected override fun createQuery(): String =
      "INSERT OR REPLACE INTO `series_categories` (`serverId`,`categoryId`,`name`) VALUES (?,?,?)"

  protected override fun bind(statement: SQLiteStatement, entity: SeriesCategoryEntity) {
    statement.bindText(1, entity.serverId)
    statement.bindText(2, entity.categoryId)
    statement.bindText(3, entity.name)
  }
}

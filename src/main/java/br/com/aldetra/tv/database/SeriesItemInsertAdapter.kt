/*
 * Binds a SeriesItemEntity to an eleven-column INSERT OR REPLACE on series_items, in the same
 * order as the column list. Writing an item that clashes on a unique key replaces the whole stored
 * row.
 */
package br.com.aldetra.tv.database

import androidx.room.EntityInsertAdapter
import androidx.sqlite.SQLiteStatement

public class SeriesItemInsertAdapter internal constructor() : EntityInsertAdapter<SeriesItemEntity>() {
  protected override fun createQuery(): String =
      "INSERT OR REPLACE INTO `series_items` (`id`,`serverId`,`seriesId`,`name`,`categoryId`,`cover`,`plot`,`genre`,`releaseDate`,`rating`,`backdropUrl`) VALUES (?,?,?,?,?,?,?,?,?,?,?)"

  /**
   * Positions 1 to 4 are non-null. The Int seriesId is widened to Long for bindLong.
   */
  protected override fun bind(statement: SQLiteStatement, entity: SeriesItemEntity) {
    statement.bindText(1, entity.id)
    statement.bindText(2, entity.serverId)
    statement.bindLong(3, entity.seriesId.toLong())
    statement.bindText(4, entity.name)
    // Each nullable field binds an explicit NULL. When a row is replaced, a null field therefore
    // clears the stored value instead of keeping the old one.
    val _tmpCategoryId: String? = entity.categoryId
    if (_tmpCategoryId == null) {
      statement.bindNull(5)
    } else {
      statement.bindText(5, _tmpCategoryId)
    }
    val _tmpCover: String? = entity.cover
    if (_tmpCover == null) {
      statement.bindNull(6)
    } else {
      statement.bindText(6, _tmpCover)
    }
    val _tmpPlot: String? = entity.plot
    if (_tmpPlot == null) {
      statement.bindNull(7)
    } else {
      statement.bindText(7, _tmpPlot)
    }
    val _tmpGenre: String? = entity.genre
    if (_tmpGenre == null) {
      statement.bindNull(8)
    } else {
      statement.bindText(8, _tmpGenre)
    }
    val _tmpReleaseDate: String? = entity.releaseDate
    if (_tmpReleaseDate == null) {
      statement.bindNull(9)
    } else {
      statement.bindText(9, _tmpReleaseDate)
    }
    val _tmpRating: String? = entity.rating
    if (_tmpRating == null) {
      statement.bindNull(10)
    } else {
      statement.bindText(10, _tmpRating)
    }
    val _tmpBackdropUrl: String? = entity.backdropUrl
    if (_tmpBackdropUrl == null) {
      statement.bindNull(11)
    } else {
      statement.bindText(11, _tmpBackdropUrl)
    }
  }
}

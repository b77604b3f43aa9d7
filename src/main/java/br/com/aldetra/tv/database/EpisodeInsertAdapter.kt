/*
 * Turns an EpisodeEntity into a row of the `episodes` table for Room, binding all eleven columns
 * by position; because the statement is INSERT OR REPLACE, an entity that conflicts with an
 * existing row on a unique key replaces that row instead of failing.
 */
package br.com.aldetra.tv.database

import androidx.room.EntityInsertAdapter
import androidx.sqlite.SQLiteStatement

public class EpisodeInsertAdapter internal constructor() : EntityInsertAdapter<EpisodeEntity>() {
  /**
   * The order of the column list sets placeholder indexes 1 to 11, and bind must use the same
   * indexes.
   */
  protected override fun createQuery(): String =
      "INSERT OR REPLACE INTO `episodes` (`id`,`serverId`,`seriesId`,`episodeId`,`seasonNumber`,`episodeNumber`,`title`,`containerExtension`,`duration`,`plot`,`imageUrl`) VALUES (?,?,?,?,?,?,?,?,?,?,?)"

  protected override fun bind(statement: SQLiteStatement, entity: EpisodeEntity) {
    statement.bindText(1, entity.id)
    statement.bindText(2, entity.serverId)
    statement.bindText(3, entity.seriesId)
    // Int fields are widened with toLong because the statement binds integers as Long; an
    // episodeId of 7 is stored as 7L.
    statement.bindLong(4, entity.episodeId.toLong())
    statement.bindLong(5, entity.seasonNumber.toLong())
    statement.bindLong(6, entity.episodeNumber.toLong())
    statement.bindText(7, entity.title)
    // The four nullable text fields get bindNull when they are absent, so every placeholder
    // receives a value for every entity.
    val _tmpContainerExtension: String? = entity.containerExtension
    if (_tmpContainerExtension == null) {
      statement.bindNull(8)
    } else {
      statement.bindText(8, _tmpContainerExtension)
    }
    val _tmpDuration: String? = entity.duration
    if (_tmpDuration == null) {
      statement.bindNull(9)
    } else {
      statement.bindText(9, _tmpDuration)
    }
    val _tmpPlot: String? = entity.plot
    if (_tmpPlot == null) {
      statement.bindNull(10)
    } else {
      statement.bindText(10, _tmpPlot)
    }
    val _tmpImageUrl: String? = entity.imageUrl
    if (_tmpImageUrl == null) {
      statement.bindNull(11)
    } else {
      statement.bindText(11, _tmpImageUrl)
    }
  }
}

/*
 * Room join entity that links a virtual channel id to logical channel ids, each link carrying a
 * sourcePriority, and each pair can be stored only once.
 */
package br.com.aldetra.tv.database

import androidx.room.Entity
import androidx.room.Index

/**
 * The index on virtualChannelId and sourcePriority serves lookups of one virtual channel's sources
 * in priority order.
 */
@Entity(
    tableName = "my_tv_sources",
    primaryKeys = ["virtualChannelId", "logicalChannelId"],
    indices = [Index("logicalChannelId"), Index(value = ["virtualChannelId", "sourcePriority"])]
)
data class MyTvSourceEntity(
    val virtualChannelId: String,
    val logicalChannelId: String,
    val sourcePriority: Int
)

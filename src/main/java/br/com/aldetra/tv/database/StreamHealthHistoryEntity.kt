package br.com.aldetra.tv.database

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/** Registro de eventos do health-check por stream. */
@Entity(
    tableName = "stream_health_history",
    indices = [Index("variantId"), Index("timestamp")]
)
data class StreamHealthHistoryEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val variantId: Long,
    val event: String,
    val valueMs: Long? = null,    // Tempo em ms
    val timestamp: Long = System.currentTimeMillis()
)

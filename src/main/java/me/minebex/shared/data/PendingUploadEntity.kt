package me.minebex.shared.data

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * A payload for a match (and optionally a quarter) waiting to be uploaded.
 */
@Entity(tableName = "pending_uploads")
data class PendingUploadEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val matchId: String,
    val quarterId: String? = null,
    val payloadJson: String,
    val createdAt: Long,
)

package me.minebex.shared.data

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/** 포인트 1개 = GPS 샘플 1개. 경기 단위로 trackDao().clear(matchId)로 삭제. */
@Entity(
    tableName = "track_points",
    indices = [Index("matchId")]
)
/**
 * Leave id at 0 so Room assigns it on insert.
 */
data class TrackPointEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val matchId: String,
    val quarterId: String? = null,     // 속한 쿼터(없으면 null)
    val lat: Double,
    val lng: Double,
    val t: Long,
    val acc: Float
)

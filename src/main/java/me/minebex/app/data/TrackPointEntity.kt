package me.minebex.app.data

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * 폰 GPS 트랙 1점 Entity. 테이블명 `track_point`.
 */
@Entity(tableName = "track_point")
data class TrackPointEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0L,
    val matchId: String,
    val quarterId: String? = null,
    val lat: Double,
    val lng: Double,
    val t: Long,        // 측정 시각 epoch ms
    val acc: Float,     // accuracy m
)

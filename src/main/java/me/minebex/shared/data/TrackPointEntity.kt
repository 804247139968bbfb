package me.minebex.shared.data

import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.Index
import androidx.room.PrimaryKey

/** 포인트 1개 = GPS 샘플 1개. 경기에 종속(외래키), 경기 삭제 시 자동 삭제. */
@Entity(
    tableName = "track_points",
    foreignKeys = [ForeignKey(
        entity = TrackMatchEntity::class, parentColumns = ["matchId"],
        childColumns = ["matchId"], onDelete = ForeignKey.CASCADE)],
    indices = [Index("matchId")]
)
/**
 * Leave id at 0 so Room assigns it on insert; matchId must match an existing match row or the
 * insert fails.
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

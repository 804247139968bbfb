package me.minebex.shared.data

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * 跑步分段数据 — 每个分段一行。
 */
@Entity(tableName = "run_splits")
data class RunSplitEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val matchId: String,
    val splitNo: Int,
    val distanceM: Double,
    val durationSec: Int,
    val paceSecPerKm: Int,            // 配速—每公里秒数
    val elevationGainM: Double? = null,
    val avgCadence: Double? = null,   // 平均步频
    val avgHeartRate: Int? = null,
    val endedAt: Long,                // 完成时间戳
)

package me.minebex.shared.data

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * A single metric sample for a match, optionally tied to the quarter it occurred in.
 */
@Entity(tableName = "condition_metrics", indices = [Index("quarterId")])
data class ConditionMetricEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val matchId: String,
    val quarterId: String? = null,
    val t: Long,
    val heartRate: Int? = null,
    val hrv: Double? = null,
    val skinTemp: Double? = null,
    val cadence: Double? = null,
    val steps: Int? = null,
    val spo2: Double? = null,
    val speedKmh: Double? = null,
    val distanceM: Double? = null,
    val altitudeM: Double? = null,
    val caloriesKcal: Double? = null,
)

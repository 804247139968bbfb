/*
 * One timestamped sample of body and movement readings; t is required, and each reading is
 * nullable and absent by default.
 */
package me.minebex.shared.network

data class ConditionMetric(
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

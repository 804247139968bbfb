/*
 * Carries aggregated condition readings: a sample count plus optional heart-rate, cadence, Spo2,
 * skin-temperature, step and calorie figures; with no arguments it means zero samples and all
 * values null.
 */
package me.minebex.shared.network

public data class ConditionSummary(
    val samples: Int = 0,
    val sampleIntervalSec: Double? = null,
    val avgHeartRate: Int? = null,
    val maxHeartRate: Int? = null,
    val minHeartRate: Int? = null,
    val avgCadence: Double? = null,
    val maxCadence: Double? = null,
    val avgSpo2: Double? = null,
    val avgSkinTemp: Double? = null,
    val totalSteps: Int? = null,
    val caloriesKcal: Double? = null,
)

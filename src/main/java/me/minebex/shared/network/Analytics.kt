/*
 * Bundles a set of computed movement statistics into one immutable value. Every property has a
 * default, so an instance can be built with only the known fields, and changed values come from
 * the data class copy function.
 */
package me.minebex.shared.network

/**
 * Defaults put sprintKmhThreshold and personalSprintKmhThreshold at 25.0, above hsrKmhThreshold at
 * 20.0, with minHoldSec at 1.0. Generated equality and hashing compare every property, including
 * the heatmap and speedZones lists.
 */
data class Analytics(
    val totalDistanceKm: Double = 0.0,
    val durationSec: Double = 0.0,
    val avgSpeedKmh: Double = 0.0,
    val maxSpeedKmh: Double = 0.0,
    val sprintCount: Int = 0,
    val calories: Double = 0.0,
    val pointCount: Int = 0,
    val heatmap: List<HeatCell> = emptyList(),
    val sprintDistanceM: Double = 0.0,
    val hsrCount: Int = 0,
    val hsrDistanceM: Double = 0.0,
    val hsrPortion: Double = 0.0,
    val sprintKmhThreshold: Double = 25.0,
    val hsrKmhThreshold: Double = 20.0,
    val minHoldSec: Double = 1.0,
    val personalSprintCount: Int = 0,
    val personalSprintDistanceM: Double = 0.0,
    val personalSprintKmhThreshold: Double = 25.0,
    val personalMaxSpeedKmh: Double = 0.0,
    val dpm: Double = 0.0,
    val hpm: Double = 0.0,
    val spm: Double = 0.0,
    val speedZones: List<SpeedZone> = emptyList(),
    val conditionSummary: ConditionSummary? = null,
    val hasConditionMetrics: Boolean = false,
)

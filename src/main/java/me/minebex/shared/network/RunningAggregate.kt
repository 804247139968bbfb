package me.minebex.shared.network

/** 기간 합계/평균. */
data class RunningAggregate(
    val count: Int = 0,
    val distanceKm: Double = 0.0,
    val durationSec: Int = 0,
    val avgPaceSecPerKm: Int = 0,
    val avgSpeedKmh: Double = 0.0,
    val calories: Int = 0,
)

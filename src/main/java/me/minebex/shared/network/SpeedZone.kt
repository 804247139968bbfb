package me.minebex.shared.network

/**
 * 속도 존 분포 항목.
 * maxKmh=null은 상한 없음.
 */
data class SpeedZone(
    val key: String,
    val label: String,
    val minKmh: Double,
    val maxKmh: Double? = null,
    val distanceM: Double = 0.0,
    val timeSec: Double = 0.0,
    val portion: Double = 0.0,
)

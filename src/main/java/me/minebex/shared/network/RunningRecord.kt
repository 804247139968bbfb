package me.minebex.shared.network

/** 러닝 트래킹 요약. 모든 속도 메트릭은 km/h 기준. */
data class RunningRecord(
    val matchId: String,
    val sport: String = "RUNNING",
    val title: String? = null,
    val startedAt: String? = null,
    val endedAt: String? = null,
    val durationSec: Int = 0,
    val distanceKm: Double = 0.0,
    val avgSpeedKmh: Double? = null,
    val maxSpeedKmh: Double? = null,
    val paceSecPerKm: Int? = null,
    val calories: Int? = null,
    val avgHeartRate: Int? = null,
)

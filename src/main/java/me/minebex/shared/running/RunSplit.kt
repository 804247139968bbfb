package me.minebex.shared.running

// 러닝 공용 모델 — 플랫폼 무관

data class RunSplit(
    val splitNo: Int,
    val distanceM: Double,
    val durationSec: Int,
    val paceSecPerKm: Int,
    val elevationGainM: Double,
    val avgCadence: Double?,
    val avgHeartRate: Int?,
    val endedAtMs: Long,
    val partial: Boolean = false,
)

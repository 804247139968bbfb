package me.minebex.shared.network

/**
 * 러닝 split 1건. 구간 거리·시간·페이스·평속·고도·케이던스·심박을 함께 담는다.
 * 부분 split이면 [partial] true.
 */
data class RunSplitStat(
    val splitNo: Int,
    val distanceM: Double = 0.0,
    val cumulativeDistanceM: Double = 0.0,
    val cumulativeKm: Double = 0.0,
    val durationSec: Int = 0,
    val cumulativeSec: Int = 0,
    val paceSecPerKm: Int = 0,
    val speedKmh: Double = 0.0,
    val deltaKmh: Double = 0.0,
    val elevationGainM: Double? = null,
    val avgCadence: Double? = null,
    val avgHeartRate: Int? = null,
    val partial: Boolean = false,
)

package me.minebex.shared.network

/** 스플릿 요약 (합계/평균/최고/최저). */
data class SplitSummary(
    val count: Int = 0,
    val totalDistanceM: Double = 0.0,
    val totalSec: Int = 0,
    val avgPaceSecPerKm: Int = 0,
    val fastestSplitNo: Int? = null,
    val fastestPaceSecPerKm: Int? = null,
    val slowestSplitNo: Int? = null,
    val slowestPaceSecPerKm: Int? = null
)

package me.minebex.shared.running

/**
 * 엔진의 현재 상태.
 */
data class RunEngineState(
    val running: Boolean = false,
    val paused: Boolean = false,
    val finished: Boolean = false,
    val phaseIndex: Int = 0,
    val phaseTotal: Int = 0,
    val currentPhase: RunPhase? = null,
    val nextPhase: RunPhase? = null,
    val phaseElapsedSec: Int = 0,      // 현재 phase 내 경과
    val phaseRemainSec: Int? = null,   // time-based: 남은 시간
    val phaseRemainM: Double? = null,  // distance-based: 남은 거리
    val totalElapsedSec: Int = 0,
    val distanceM: Double = 0.0,
    val avgPaceSecPerKm: Int = 0,
)

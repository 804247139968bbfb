package me.minebex.shared.sync

/**
 * Snapshot of live running metrics for an ongoing run.
 */
data class RunLiveMetrics(
    val matchId: String,
    val distanceM: Double = 0.0,
    val elapsedSec: Int = 0,
    val avgPaceSecPerKm: Int = 0,
    val currentPaceSecPerKm: Int = 0,
    val heartRate: Int? = null,
    val cadence: Double? = null,
    val calories: Double? = null,
    val phaseLabel: String? = null,
    val phaseRemainSec: Int = -1,
    val phaseNo: Int = 0,
    val phaseTotal: Int = 0,
    val paused: Boolean = false,
    val finished: Boolean = false,
    val splitCount: Int = 0,
    val ts: Long = System.currentTimeMillis(),
)

package me.minebex.shared.network

/** A split as uploaded to the backend. */
data class SplitUpload(
    val splitNo: Int,
    val distanceM: Double,
    val durationSec: Int,
    val paceSecPerKm: Int,
    val elevationGainM: Double? = null,
    val avgCadence: Double? = null,
    val avgHeartRate: Int? = null,
    val partial: Boolean = false,
    val endedAtMs: Long? = null
)

package me.minebex.shared.network

/**
 * Stored track of a match quarter.
 *
 * `pointCount` is the total number of points, `returned` is what's actually in `points`, and
 * `sampled` tells whether `points` was down-sampled.
 */
data class TrackResponse(
    val matchId: String,
    val quarterId: String? = null,
    val pointCount: Int = 0,
    val returned: Int = 0,
    val sampled: Boolean = false,
    val points: List<TrackPoint> = emptyList(),
    /** Minute marks along the track; empty when absent. */
    val minuteMarkers: List<MinuteMarker> = emptyList(),
)

package me.minebex.shared.network

/**
 * Request body for uploading a track.
 *
 * [quarterId] and [metrics] are optional and null when not provided.
 */
data class UploadTrackRequest(
    val points: List<TrackPoint>,
    /** player's weight in kg; null = unknown */
    val weightKg: Int?,
    val quarterId: String? = null,
    /** per-window condition stats; null = none */
    val metrics: List<ConditionMetric>? = null,
)

package me.minebex.app.network

/**
 * GPS, analytics result: both fields are required, with no defaults.
 */
data class UploadTrackResponse(
    val matchId: String,
    val analytics: Analytics
)

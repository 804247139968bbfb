package me.minebex.app.network

// GPS — analytiques
data class UploadTrackRequest(
    val points: List<TrackPoint>,
    val weightKg: Int?,
    val quarterId: String? = null
)

package me.minebex.app.network

import me.minebex.shared.network.TrackPoint

// GPS — analytiques
data class UploadTrackRequest(
    val points: List<TrackPoint>,
    val weightKg: Int?,
    val quarterId: String? = null
)

/*
 * Pairs a match id with an Analytics value; neither field has a default.
 */
package me.minebex.app.network

import me.minebex.shared.network.Analytics

data class UploadTrackResponse(
    val matchId: String,
    val analytics: Analytics
)

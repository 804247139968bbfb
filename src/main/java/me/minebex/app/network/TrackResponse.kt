/*
 * Carries one match's track: point and minute-marker lists, an optional quarterId, counts and a
 * sampled flag; only matchId lacks a default.
 */
package me.minebex.app.network

import me.minebex.shared.network.MinuteMarker
import me.minebex.shared.network.TrackPoint

data class TrackResponse(
    val matchId: String,
    val quarterId: String? = null,
    val pointCount: Int = 0,
    val returned: Int = 0,
    val sampled: Boolean = false,
    val points: List<TrackPoint> = emptyList(),
    val minuteMarkers: List<MinuteMarker> = emptyList()
)

/*
 * Holds one match's summary figures: matchId is non-null, every stat may be null, and sport
 * defaults to SOCCER.
 */
package me.minebex.shared.network

data class MatchSummary(
    val matchId: String,
    val sport: String = "SOCCER",
    val title: String?,
    val date: String?,
    val distanceKm: Double?,
    val maxSpeedKmh: Double?,
    val avgSpeedKmh: Double?,
    val sprintCount: Int?,
    val hsrCount: Int? = null,
    val personalSprintCount: Int? = null,
    val calories: Double?
)

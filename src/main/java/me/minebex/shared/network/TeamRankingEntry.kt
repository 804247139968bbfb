package me.minebex.shared.network

/** One row in `TeamStatsResponse.ranking`. Units: `distanceKm` in km, `maxSpeedKmh` in km/h. */
data class TeamRankingEntry(
    val userId: String,
    val matches: Int,
    val distanceKm: Double,
    val sprints: Int,
    val maxSpeedKmh: Double,
)

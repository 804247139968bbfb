package me.minebex.shared.network

/** Team-wide totals plus one ranking row per member. */
data class TeamStatsResponse(
    val teamId: String,
    val totalMatches: Int,
    val ranking: List<TeamRankingEntry>,
)

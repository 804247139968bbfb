/*
 * Requires a teamId and a LineupEntry list; opponentName, both scores and durationMin default to
 * null.
 */
package me.minebex.shared.network

public data class CreateTeamMatchRequest(
    val teamId: String,
    val opponentName: String? = null,
    val teamScore: Int? = null,
    val opponentScore: Int? = null,
    val durationMin: Int? = null,
    val lineup: List<LineupEntry>,
)

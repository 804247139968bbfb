/*
 * Immutable result of creating a team match; only the opponent name may be null.
 */
package me.minebex.shared.network

data class CreateTeamMatchResponse(
    val teamMatchId: String,
    val teamId: String,
    val opponentName: String?,
    val matchMinutes: Int,
    val players: Int,
)

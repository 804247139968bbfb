/*
 * Immutable value pairing a new team's id and name with its invite code.
 */
package me.minebex.shared.network

data class CreateTeamResponse(
    val teamId: String,
    val name: String,
    val inviteCode: String,
)

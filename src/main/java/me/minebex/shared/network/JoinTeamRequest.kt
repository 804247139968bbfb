/*
 * Pairs a team id with an invite code; both are required non-null strings.
 */
package me.minebex.shared.network

data class JoinTeamRequest(val teamId: String, val inviteCode: String)

/*
 * Pairs a team id with the invite code used to join it.
 */
package me.minebex.app.network

data class JoinTeamRequest(
  val teamId: String,
  val inviteCode: String
)

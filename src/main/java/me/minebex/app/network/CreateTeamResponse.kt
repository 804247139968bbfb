/*
 * Carries the id, name and invite code returned after creating a team.
 */
package me.minebex.app.network

data class CreateTeamResponse(
  val teamId: String,
  val name: String,
  val inviteCode: String
)

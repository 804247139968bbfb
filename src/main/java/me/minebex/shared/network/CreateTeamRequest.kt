/*
 * Request body holding only the name for a new team.
 */
package me.minebex.shared.network

data class CreateTeamRequest(val name: String)

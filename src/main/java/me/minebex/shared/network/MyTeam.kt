/*
 * Holds a team id, an optional name and a non-null role string.
 */
package me.minebex.shared.network

data class MyTeam(
    val teamId: String,
    val name: String?,
    val role: String
)

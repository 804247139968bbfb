/*
 * Wraps a list of teams, which is empty rather than null when not given.
 */
package me.minebex.shared.network

data class MyTeamsResponse(val teams: List<MyTeam> = emptyList())

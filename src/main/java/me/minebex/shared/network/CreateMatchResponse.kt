/*
 * Only matchId is non-null; teamId and sport may be omitted, but startedAt and status must be
 * passed.
 */
package me.minebex.shared.network

public data class CreateMatchResponse(
    val matchId: String,
    val teamId: String? = null,
    val sport: String? = null,
    val startedAt: String?,
    val status: String?,
)
